/*
 * Abstract View that holds chart lines keyed by name, an optional base, axis names and a title for
 * subclasses to paint in onDraw. Its size is fixed by layoutWidth and layoutHeight, and addLines
 * keeps longest_line_name current for axis sizing.
 */
package com.lanriro.ixnezo.simplelinechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.lanriro.ixnezo.R;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Abstract Class for Make a View a LineChart.
 * 
 */
public abstract class LineChart extends View
{
	private String title;
	private String x_axis_name;
	private String y_axis_name;
	private Context context;
	Base base= null;
	
	/**
	 * The widest name, measured with a default Paint; it only grows, because each check compares
	 * against the current value.
	 */
	String longest_line_name = "";
	
	//these are layoutWidth and layoutHeight ---> used for measuring the width and height of the graph layout
	private int layoutWidth;
	private int layoutHeight;

	public LineChart(Context context, String x, String y, int layoutWidth,
			int layoutHeight,String name) {
		super(context);
		this.context = context;
		this.x_axis_name = x;
		this.y_axis_name = y;
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
		this.title=name;
		
		this.lines = new Hashtable<String, Line>();
	}

	/**
	 * Prepends the localized axis label and a space to the stored name.
	 */
	public String getX_axis_name() {
		return context.getString(R.string.GRAPH_X_AXIS) + " " + 
		x_axis_name;
	}

	public void setX_axis_name(String x_axis_name) {
		this.x_axis_name = x_axis_name;
	}

	public String getY_axis_name(){
		return context.getString(R.string.GRAPH_Y_AXIS) + " " 
		+ y_axis_name;
	}

	public void setY_axis_name(String y_axis_name) {
		this.y_axis_name = y_axis_name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	Hashtable<String, Line> lines;
	
	public Line getLines(String key) {
		return lines.get(key);
	}
	
	/**
	 * A line whose name is already present replaces the earlier one. The base name is compared
	 * only here, so a base set afterwards is counted at the next addLines call.
	 */
	public void addLines(Line l) {
		lines.put(l.getName(), l);
		
		//Find a the longest descriptive name of the lines, for axis sizing
		Paint p = new Paint() ;
		Enumeration<Line> e;
		Line templine;
		
		e = lines.elements();
		while ( e.hasMoreElements() ){
			templine = e.nextElement();
			if( p.measureText(templine.getName()) > p.measureText(longest_line_name) )
				longest_line_name = templine.getName();
		}
		
		if(this.base!=null)
			if( p.measureText(base.getName()) > p.measureText(longest_line_name) )
				longest_line_name = base.getName();
	}
	
	@Override
	protected abstract void onDraw(Canvas canvas);
	
	public int getNumberOfLines(){
		return this.lines.size();
	}
	
	public Base getBase() {
		return base;
	}

	public void setBase(Base base) {
		this.base = base;
	}

	/**
	 * Ignores the parent's measure specs and always reports the layout size given to the
	 * constructor or the setters.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{ 
		setMeasuredDimension(this.layoutWidth, this.layoutHeight); 
	}

	public int getLayoutWidth() {
		return layoutWidth;
	}

	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}

	public int getLayoutHeight() {
		return layoutHeight;
	}

	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}
}
