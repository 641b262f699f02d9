/*
 * Base class for a named, coloured chart series that holds a growing Vector of TimeValue points,
 * starting with the one passed to the constructor; subclasses draw it.
 */
package com.lanriro.ixnezo.simplelinechart;

import android.graphics.Canvas;

import java.util.Vector;

/**
 * Abstract Class for store an Array of {@link TimeValue}
 * 
 */
public abstract class Line
{
	String TAG = "Line" ;
	private int color;
	
	public Line(int color, String name, TimeValue tv)
	{
		this.color = color ;
		this.name = name ;
		this.TV = new Vector<TimeValue>() ;
		this.TV.addElement(tv) ;
	}
	
	/**
	 * Returns the color value
	 * @return int color value
	 */
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	
	private String name ;
	private Vector<TimeValue> TV;
	
	public void addTimeValue(TimeValue tv)
	{
		this.TV.addElement(tv) ;
	}
	
	/**
	 * Copies the points into a new array in insertion order, whereas getTimeValuesVector hands out
	 * the stored Vector itself, so changes made through it affect this line.
	 */
	public TimeValue[] getTimeValues()
	{
		TimeValue[] timeValueArray = new TimeValue[TV.size()] ;
		
		for(int i = 0 ; i < timeValueArray.length ; i++)
		{
			timeValueArray[i] = TV.elementAt(i) ;
		}
		
		return timeValueArray ;
	}
    public Vector<TimeValue> getTimeValuesVector()
	{
	    return TV;
	}
    public Vector<TimeValue> setTimeValuesVector(Vector<TimeValue> TV)
    {
    	this.TV=TV;
    	return this.TV;	
    }
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}



	/**
	 * Subclasses paint the points given the chart size, the left and top offsets, the axis maxima,
	 * the x display unit and currentValue.
	 */
	public abstract void draw(Canvas canvas , 
			int	width, 
			int	height, 
			int spaceLeft,
			int spaceTop, 
			int y_max,
			long x_max ,
			long x_display_unit , 
			long currentValue
			) ;
}
