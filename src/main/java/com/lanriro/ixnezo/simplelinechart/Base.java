package com.lanriro.ixnezo.simplelinechart;

import android.graphics.Canvas;

/**
 * Abstract Class for the base area under the lines of a {@link LineChart}; its name and color
 * also make the first entry of the chart's legend.
 */
public abstract class Base
{
	private int color;
	private String name;

	public Base(int color, String name)
	{
		this.color = color;
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public String getName() {
		return name;
	}

	/**
	 * Subclasses fill the area below the lines, given its size and the space kept to its left and
	 * above it.
	 */
	public abstract void draw(Canvas canvas,
			int width,
			int height,
			int spaceLeft,
			int spaceTop);
}
