/*
 * Plots one series of TimeValue samples as a thick polyline on a chart canvas. draw picks a
 * direction from forwardLine and scans every sample, keeping only those within x_max of the
 * chart's current value. The first kept sample becomes a point and each later one a segment joined
 * to lastCoordinate, which drawPoint and drawLine update. A sample's value maps linearly from the
 * bottom pixel row (value 0) to the top one (value y_max).
 */
package com.lanriro.ixnezo.simplelinechart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SimpleLine extends Line {

	final String TAG = "SimpleLine";

	/**
	 * Colours for the outer two stroke pairs of each segment, derived once from the line colour's
	 * RGB by DrawTools.shadowColor.
	 */
	int second_color;
	int third_color;

	public SimpleLine(int color, String name, TimeValue values) {
		super(color, name, values);

		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		this.second_color = DrawTools.shadowColor(red, green, blue, 15);
		this.third_color = DrawTools.shadowColor(red, green, blue, 25);
	}

	/**
	 * Shared between the draw loops and drawLine/drawPoint: lastCoordinate is where the next
	 * segment starts.
	 */
	Coordinate lastCoordinate = null;
	Coordinate currentCoordinate = null;

	/**
	 * Reset at the start of each pass so the first visible sample starts a fresh polyline;
	 * out-of-range samples do not reset it, so visible samples on either side of them are still
	 * joined.
	 */
	boolean firstPoint = true;
	boolean firstLinePoint = false;
	
	Coordinate firstCoordinate = null;
	TimeValue firstTimeValue = null;

	boolean forwardLine = true;

	public void draw(Canvas canvas, int xMaxValue, int yMaxValue,
			int xStartPoint, int yStartPoint, int y_max, long x_max,
			long x_display_unit, long currentValue) {

		if (forwardLine) {
			drawForward(canvas, xMaxValue, yMaxValue, xStartPoint, yStartPoint,
					y_max, x_max, x_display_unit, currentValue);
		} else {
			drawBackward(canvas, xMaxValue, yMaxValue, xStartPoint, yStartPoint,
					y_max, x_max, x_display_unit, currentValue);
		}

	}
	
	/**
	 * Draw BackWard Line
	 */
	public void drawBackward(Canvas canvas, int xMaxValue, int yMaxValue,
			int xStartPoint, int yStartPoint, int y_max, long x_max,
			long x_display_unit, long currentValue) {
		// The plot starts one pixel right of the y axis line, and xEnd shifts by the same pixel so
		// the plotting width is unchanged.
		int xStart = xStartPoint + 1;
		int xEnd = xMaxValue + 1;
		firstPoint = true;
		firstLinePoint = false;
		for (int i = 0; i < this.getTimeValues().length; i++) {
			TimeValue current_timevalue = getTimeValues()[i];
			// Keeps samples with 0 <= currentValue - time < x_max, meaning at or before the
			// current value and less than one window older; these land from xStart up to just
			// short of xEnd.
			if (((currentValue - current_timevalue.getTime()) < x_max)&&
					((currentValue - current_timevalue.getTime())>=0)) {
				// inside boundary of current time axis
				currentCoordinate = getCoordinate(xEnd, yMaxValue, xStart,
						yStartPoint, y_max, x_max, x_display_unit,
						currentValue, current_timevalue);
				if (firstPoint) {
					this.drawPoint(canvas, currentCoordinate);// draw first point
					firstPoint = false;// finished draw first point
				} else {
					this.drawLine(canvas, currentCoordinate, lastCoordinate);
				}
			} else {// outside boundary of current time axis
				firstTimeValue = getTimeValues()[i];
				firstLinePoint = true;
			}
		}
	}

	public void drawForward(Canvas canvas, int xMaxValue, int yMaxValue,
			int xStartPoint, int yStartPoint, int y_max, long x_max,
			long x_display_unit, long currentValue) {
		int xStart = xStartPoint + 1;
		int xEnd = xMaxValue + 1;
		firstPoint = true;
		firstLinePoint = false;
		for (int i = 0; i < this.getTimeValues().length; i++) {
			TimeValue current_timevalue = getTimeValues()[i];
			current_timevalue.setTime(current_timevalue.getTime());
			// Mirror of the backward test: samples at or after the current value and less than
			// x_max later are drawn.
			if (((current_timevalue.getTime() - currentValue) < x_max)&&
					((current_timevalue.getTime() - currentValue)>=0)) {
				// inside boundary of current time axis
				currentCoordinate = getForwardCoordinate(xEnd, yMaxValue,
						xStart, yStartPoint, y_max, x_max, x_display_unit,
						currentValue, current_timevalue);
				if (firstPoint) {
					this.drawPoint(canvas, currentCoordinate);// draw first
																// point
					firstPoint = false;// finished draw first point
				} else {
					this.drawLine(canvas, currentCoordinate, lastCoordinate);
				}
			}else{// outside boundary of current time axis
				firstTimeValue = getTimeValues()[i];
				firstLinePoint = true;
			}
		}
	}

	/**
	 * Draws seven one-pixel strokes offset -3 to +3 px vertically: the middle three in the line
	 * colour, the ±2 pair in second_color and the ±3 pair in third_color.
	 */
	public void drawLine(Canvas canvas, Coordinate c1, Coordinate c2) {
		Paint paint = new Paint();
		paint.setColor(getColor());//color_lv1
		canvas.drawLine(c2.getX(), c2.getY(), c1.getX(), c1.getY(), paint);
		canvas.drawLine(c2.getX(), c2.getY() + 1, c1.getX(), c1.getY() + 1,
				paint);
		canvas.drawLine(c2.getX(), c2.getY() - 1, c1.getX(), c1.getY() - 1,
				paint);
		paint.setColor(second_color);
		canvas.drawLine(c2.getX(), c2.getY() + 2, c1.getX(), c1.getY() + 2,
				paint);
		canvas.drawLine(c2.getX(), c2.getY() - 2, c1.getX(), c1.getY() - 2,
				paint);
		paint.setColor(third_color);
		canvas.drawLine(c2.getX(), c2.getY() + 3, c1.getX(), c1.getY() + 3,
				paint);
		canvas.drawLine(c2.getX(), c2.getY() - 3, c1.getX(), c1.getY() - 3,
				paint);
		
		
		// Very short moves keep the older anchor: for c1 (11,11) and c2 (10,10) the distance
		// truncates to 1, so lastCoordinate stays at c2.
		if (getCoordinateDistance(c1,c2)>1){
			lastCoordinate = c1;
		}
	}

	private int getCoordinateDistance(Coordinate c1, Coordinate c2){
		int x_distance = c1.getX()-c2.getX();
		int y_distance = c1.getY()-c2.getY();
		
		return (int)Math.sqrt((x_distance*x_distance 
				+ y_distance*y_distance));
	}
	
	public void drawPoint(Canvas canvas, Coordinate c1) {
		Paint paint = new Paint();
		paint.setColor(getColor());
		canvas.drawPoint(c1.getX(), c1.getY(), paint);
		// Anchors the next segment at this first point.
		lastCoordinate = c1;
	}

	/**
	 * calculate the coordinate
	 */
	public Coordinate getCoordinate(int xMaxValue, int yMaxValue,
			int xStartPoint, int yStartPoint, int y_max, long x_max,
			long x_display_unit, long currentValue, TimeValue timeValue) {
		// Worked: yStart 10, yMax 210, y_max 100, value 25 gives y = 200 - 50 + 10 = 160. With
		// xStart 41, xEnd 341, x_max 60000 and a sample 15000 older than currentValue, x = 41 +
		// 300*15000/60000 = 116, so older samples sit further right.
		Coordinate coordinate = new Coordinate(xStartPoint, yStartPoint);

		int y_axis_lenght = yMaxValue - yStartPoint;
		int y_value = (timeValue.getValue() * y_axis_lenght) / y_max;
		coordinate.setY(y_axis_lenght - y_value + yStartPoint);

		int x_axis_lenght = xMaxValue - xStartPoint;
		int x_value = (int) (x_axis_lenght
				* (currentValue - timeValue.getTime()) / x_max);
		coordinate.setX(xStartPoint + x_value);

		return coordinate;
	}

	public Coordinate getForwardCoordinate(int xEndPoint, int yEndPoint,
			int xStartPoint, int yStartPoint, int y_max, long x_max,
			long x_display_unit, long currentValue, TimeValue timeValue) {
		Coordinate coordinate = new Coordinate(xStartPoint, yStartPoint);

		int y_axis_lenght = yEndPoint - yStartPoint;
		int y_value = (timeValue.getValue() * y_axis_lenght) / y_max;
		coordinate.setY(y_axis_lenght - y_value + yStartPoint);

		int x_axis_lenght = xEndPoint - xStartPoint;
		// Same scale as getCoordinate but measured forward: a sample 15000 after currentValue on a
		// 300 px, 60000-wide window lands 75 px right of xStartPoint.
		int x_value = (int) (x_axis_lenght
				* (timeValue.getTime() - currentValue) / x_max);
		coordinate.setX(xStartPoint + x_value);

		return coordinate;
	}

	public boolean isForwardLine() {
		return forwardLine;
	}

	public void setForwardLine(boolean forwardLine) {
		this.forwardLine = forwardLine;
	}
}
