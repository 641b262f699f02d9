package com.lanriro.ixnezo.simplelinechart;

/**
 * One value of a {@link Line} at a time (milliseconds).
 */
public class TimeValue
{
	private long time;
	private int value;

	public TimeValue(long time, int value)
	{
		this.time = time;
		this.value = value;
	}

	public long getTime() {
		return time;
	}

	/**
	 * The time can be moved later, but the value is fixed when built.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public int getValue() {
		return value;
	}
}
