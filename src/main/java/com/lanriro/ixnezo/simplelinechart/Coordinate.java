package com.lanriro.ixnezo.simplelinechart;

/**
 * A point on the chart, in pixels.
 */
public class Coordinate
{
	/**
	 * Whole pixels; callers round before they build a point.
	 */
	private int x;
	private int y;

	public Coordinate(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
