/*
 * Renders a line chart view: a title, a y axis with labelled ticks and grid rows, and an x axis
 * with unit labels. It also draws an optional base series, every added line, and a legend below
 * the axes. onDraw must keep its order, since each step stores layout in fields the next reads.
 * drawTitle sets title_height for getTopSpace, drawYAxis sets x_zeroPoint, y_zeroPoint,
 * base_y_start_point and gridHeights, and drawXAxis sets base_x_end_point. The grid, lines and
 * axis names then use these values.
 */
package com.lanriro.ixnezo.simplelinechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lanriro.ixnezo.number.NumberFormatTools;
import com.lanriro.ixnezo.text.TextMeasureTools;

import java.util.ArrayList;
import java.util.Enumeration;

public class SimpleLineChart extends LineChart {

	private String TAG = this.getClass().getName();

	/**
	 * Title size in pixels; all other text uses 0.65 of it.
	 */
	private float titleTextSize = 28.0f;

	int drawColor = Color.WHITE;

	int pad_left = 2;
	int pad_right = 2;
	int pad_top = 2;
	int pad_bottom = 2;

	int title_height = 0;

	int bg_color = -2;

	boolean enableCustomColor = false;// whether enable Custom Color

	// Point of X axis and Y axis
	int x_zeroPoint = 0;
	int y_zeroPoint = 0;
	int base_y_start_point = 0;
	int base_x_end_point = 0;
	long currentValue = 0;

	/**
	 * Pixel rows of the top of the plot and of each y tick, rebuilt by every drawYAxis call;
	 * drawGrid reads it afterwards.
	 */
	ArrayList<Integer> gridHeights;

	int max_axis_name_height = 0;

	int y_max;
	long x_max;
	long x_display_unit;

	boolean displayXUnit = true;

	/**
	 * y_max is the value drawn at the top of the y axis, x_max the time span across the x axis,
	 * and x_display_unit the time per x-axis label unit.
	 */
	public SimpleLineChart(Context context, String x_axis_name,
			String y_axis_name, int w, int h, String title,
			int y_max, long x_max, long x_display_unit) {
		super(context, x_axis_name, y_axis_name, w, h, title);
		this.y_max = y_max;
		this.x_max = x_max;
		this.x_display_unit = x_display_unit;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Paint paint = new Paint();

		paint.setTextSize(titleTextSize);

		drawTitle(canvas, paint);

		// 28 * 0.65 = 18.2 px for axes, labels and legend.
		paint.setTextSize((float) (titleTextSize * 0.65));

		// Draw Chart's body

		// draw y_value axis
		drawYAxis(canvas, paint);

		// draw x_value axis
		drawXAxis(canvas, paint);

		drawBase(canvas, paint, x_zeroPoint, base_y_start_point,
				base_x_end_point, y_zeroPoint);

		drawGrid(canvas, paint);

		//draw XAxisUnit
		if (displayXUnit){
			drawXAxisUnit(canvas, paint, this.x_zeroPoint, this.base_x_end_point, x_max,
					this.y_zeroPoint);
		}
		// Draw Line
		drawLines(canvas, paint, x_zeroPoint, base_y_start_point,
				base_x_end_point, y_zeroPoint, y_max, x_max, x_display_unit,
				currentValue);

		// draw Axis Names
		this.getAxisLongestText();
		if (displayXUnit){
			// With unit labels shown, the axis names move down one text height to clear them.
			drawAxisNames(canvas, paint, x_zeroPoint, (int) (y_zeroPoint+paint.getTextSize()));
		}else{
			drawAxisNames(canvas, paint, x_zeroPoint, y_zeroPoint);
		}
	}

	/**
	 * Worked: x_max 60000, x_display_unit 1000 and a 300 px axis give 60 units of 5 px each. If
	 * "61" is 20 px wide, the loop below doubles the step to 2 (10 px) and then 4 (20 px), so
	 * ticks read 4, 8, 12 and so on.
	 */
	public void drawXAxisUnit(Canvas canvas, Paint paint, int x_start_point, int x_max_vlue,
			long x_max, int y_max_value) {
		Paint drawColor = this.getDrawColor(paint);
		//calculate the unit times
		int total_unit_num = (int) (x_max / this.x_display_unit);
		int original_unit_num = total_unit_num;
		
		int text_lenght = (int)drawColor.measureText(String.valueOf(total_unit_num+1));
		
		int unitTimes = 1;//unitTimes is added to adjust the show unit number
		// Doubles the label step (1, 2, 4...) while a label is wider than one step and more than
		// one unit remains. It ends because total_unit_num halves each pass.
		while (true){
			int unit_lenght = (int)(x_display_unit * unitTimes * (x_max_vlue - x_start_point) / x_max);
			if ((total_unit_num <= 1)||(text_lenght <= unit_lenght)){
				break;
			}else {
				total_unit_num = total_unit_num / 2;
				unitTimes *= 2;
			}
		}
		
		int currentDrawPoint_x = x_start_point
				+ (int) (x_display_unit * unitTimes * (x_max_vlue - x_start_point) / x_max);

		int fontHeight = TextMeasureTools.getHeight(drawColor);

		int unitValue = 0;
		int maxUnitWidth = (int) drawColor.measureText(String.valueOf(original_unit_num));
		int maxDisplayWidth = x_max_vlue - (int) (drawColor.measureText(String
				.valueOf(original_unit_num)) / 2);
		int maxDrawWidth = x_max_vlue - maxUnitWidth;
		int i = 0;
		// Index 0 only advances i, since currentDrawPoint_x already holds the first step; pass i
		// draws label i*unitTimes, then moves to step i+1. Ticks stop half a final-label width
		// before the end, and labels are left out within one full width of it, leaving room for
		// the end label.
		while (currentDrawPoint_x < maxDisplayWidth) {
			if (i != 0) {
				int textWidth = (int) (drawColor.measureText(String
						.valueOf(i * unitTimes)) / 2);
				unitValue = i * unitTimes;
				canvas.drawLine(currentDrawPoint_x, y_max_value
						- (int) (fontHeight * 0.2), currentDrawPoint_x,
						(int) (fontHeight * 0.2) + y_max_value, drawColor);
				
				if (currentDrawPoint_x<maxDrawWidth){
					canvas.drawText(String.valueOf(unitValue),
							currentDrawPoint_x - textWidth, (int) (fontHeight * 0.25)
									+ y_max_value
									+ TextMeasureTools.getHeight(String.valueOf(unitValue), drawColor), drawColor);
				}

				currentDrawPoint_x = x_start_point
						+ (int) (x_display_unit * unitTimes * (x_max_vlue - x_start_point) * (i + 1) / x_max);
			}
			i++;
		}

		unitValue+=unitTimes;
		int textWidth = (int) (drawColor.measureText(String
				.valueOf(original_unit_num)) / 2);
		// The axis end always gets a tick labelled with the full unit count (60 above), whether or
		// not it falls on the step.
		canvas.drawLine(x_max_vlue, y_max_value - (int) (fontHeight * 0.2),
				x_max_vlue, (int) (fontHeight * 0.2) + y_max_value, drawColor);
		canvas.drawText(String.valueOf(original_unit_num), x_max_vlue - textWidth, (int) (fontHeight * 0.25)
				+ y_max_value
				+ TextMeasureTools.getHeight(String.valueOf(unitValue), drawColor), drawColor);
	}

	/**
	 * Longer name wins; a tie goes to the y axis name.
	 */
	private void getAxisLongestText() {
		if (this.getX_axis_name().length() > this.getY_axis_name().length()) {
			axisLongestString = this.getX_axis_name();
		} else {
			axisLongestString = this.getY_axis_name();
		}
	}

	String axisLongestString = "";

	public void drawAxisNames(Canvas canvas, Paint paint, int rect_x, int rect_y) {
		this.drawAxisName(canvas, paint, rect_x, rect_y,1, this.getX_axis_name());
		this.drawAxisName(canvas, paint, rect_x, rect_y,6, this.getY_axis_name());
	}

	public void drawAxisName(Canvas canvas, Paint paint, int rect_x, int rect_y,int spaceNum,
			String text) {

		// Both names start 4 line gaps right of the axis midpoint. spaceNum counts quarter-font
		// steps below rect_y: at 18.2 px text (quarter 4), the x name sits 4 px down and the y
		// name 24 px down.
		int line_width = (base_x_end_point - rect_x) / 2;

		float originalFontSize = paint.getTextSize();// get Original Font Size

		int currentFont = (int) (paint.getTextSize());
		int currentHalfFont = (int) (currentFont / 4f);

		canvas.drawText(text, rect_x + line_width + line_gap * 4, currentHalfFont * spaceNum + rect_y
				+ TextMeasureTools.getHeight(text, paint), paint);

		paint.setTextSize(originalFontSize);
	}


	public void drawLineNames(Canvas canvas, Paint paint, int rect_x,
			int rect_y, int width, int height, int color, String text) {

		// Draws a width-by-height swatch in the series colour, then resets the paint via
		// getDrawColor and writes the name a quarter width past the swatch.
		paint.setColor(color);
		canvas.drawRect(rect_x, rect_y, rect_x + width, rect_y + height, paint);

		this.getDrawColor(paint);

		int extralenght = (int) (rect_x + width * 1.25);

		float originalTextSize = paint.getTextSize();// get Original Font Size

		canvas.drawText(text, extralenght, rect_y - height / 2
				+ paint.getTextSize(), paint);

		paint.setTextSize(originalTextSize);
	}

	public void drawLines(Canvas canvas, Paint paint, int x_start_point,
			int y_start_point, int x_max_vlue, int y_max_value, int y_max,
			long x_max, long x_display_unit, long currentValue) {
		// for each Line
		int i = 0;
		try {
			max_axis_name_height = 0;
			Enumeration<Line> e = lines.elements();
			while (e.hasMoreElements()) {
				Line line = e.nextElement();
				// Arguments are passed in Line.draw's order: x end, y end, x start, y start.
				line.draw(canvas, x_max_vlue, y_max_value, x_start_point,
						y_start_point, y_max, x_max, x_display_unit,
						currentValue);

				int fontHeight = TextMeasureTools.getHeight(
						paint);
				int half_fontHeight = (int) (paint.getTextSize() * 0.5);
				// Legend rows stack fontHeight apart from half a font below the x axis, plus one
				// more font height when unit labels take that space. The base series, if set,
				// takes row 0 on the first pass and pushes every line down a row; with no lines it
				// gets no entry.
				if (i == 0&&base!=null) {
					if (displayXUnit){
						drawLineNames(canvas, paint, x_start_point,
								fontHeight*i+ y_max_value+ half_fontHeight + fontHeight,
								half_fontHeight, half_fontHeight,
								base.getColor(), base.getName());
					}else{
						drawLineNames(canvas, paint, x_start_point,
								fontHeight*i+ y_max_value+ half_fontHeight,
								half_fontHeight, half_fontHeight,
								base.getColor(), base.getName());
					}
					i++;
				}
				if (displayXUnit){
					drawLineNames(canvas, paint, x_start_point, fontHeight * i
							+ y_max_value + half_fontHeight + fontHeight,
							half_fontHeight, half_fontHeight, line.getColor(),
							line.getName());
				}else{
					drawLineNames(canvas, paint, x_start_point, fontHeight * i
							+ y_max_value + half_fontHeight, half_fontHeight,
							half_fontHeight, line.getColor(), line.getName());
				}
				i++;

			}
		} catch (Exception e) {
		}

	}

	public void drawGrid(Canvas canvas, Paint paint) {
		for (int i = 0; i < gridHeights.size(); i++) {
			Integer current_height = gridHeights.get(i);
			canvas.drawLine(this.x_zeroPoint, current_height,
					this.base_x_end_point, current_height, paint);
		}
	}

	public void drawBase(Canvas canvas, Paint paint, int x_start_point,
			int y_start_point, int x_max_vlue, int y_max_value) {
		if (base!=null){
			base.draw(canvas, x_max_vlue, y_max_value, x_start_point,
					y_start_point);
		}
		
	}

	public void drawTitle(Canvas canvas, Paint paint) {
		// An empty title leaves title_height 0, so getTopSpace reserves only padding and gaps.
		if (!getTitle().equals("")) {
			Paint drawColor = getDrawColor(paint);
			TextMeasureTools.getHeight(getTitle(), drawColor);
			TextMeasureTools.getWidth(getTitle(), drawColor);

			int titleTextHeight = TextMeasureTools.getHeight(getTitle(),
					drawColor);
			canvas.drawText(getTitle(), pad_left, pad_top + titleTextHeight,
					drawColor);
			title_height = TextMeasureTools.getHeight(getTitle(),
					drawColor);
		} else {
			title_height = 0;
		}
	}

	public void drawXAxis(Canvas canvas, Paint paint) {
		Paint drawColor = getDrawColor(paint);

		// Leaves half a text size on the right so the end unit label, centred on the axis end,
		// fits.
		base_x_end_point = (int) (this.getWidth() - pad_right - drawColor
				.getTextSize() / 2);

		canvas.drawLine(x_zeroPoint, y_zeroPoint, base_x_end_point,
				y_zeroPoint, drawColor);

	}

	public void drawYAxis(Canvas canvas, Paint paint) {
		Paint drawColor = getDrawColor(paint);

		int topSpace = getTopSpace();
		int bottomSpace = getBottomSpace(canvas, drawColor);

		int currentHeight = 0;

		int currentFontHeight = TextMeasureTools.getHeight(drawColor);

		int graphicAvaliableHeight = this.getHeight() - topSpace - bottomSpace
				- currentFontHeight / 2;

		// Local copies shadow the fields and are written back at the end.
		int y_zeroPoint = topSpace + graphicAvaliableHeight
				+ currentFontHeight / 2;

		gridHeights = new ArrayList<Integer>();

		canvas.drawText(getShortStrFromInt(y_max), pad_left,
				(TextMeasureTools.getHeight(getShortStrFromInt(y_max), drawColor) + topSpace),
				drawColor);

		int x_zeroPoint = (int) (drawColor.measureText(getShortStrFromInt(y_max))
				+ line_gap * 2 + pad_left);
		canvas.drawLine(x_zeroPoint, topSpace, x_zeroPoint, topSpace
				+ graphicAvaliableHeight + currentFontHeight / 2, drawColor);
		canvas.drawLine(x_zeroPoint - line_gap, currentFontHeight / 2
				+ topSpace, x_zeroPoint, currentFontHeight / 2 + topSpace,
				drawColor);

		// First grid row is the top of the plotting range, where value y_max lands.
		gridHeights.add(new Integer(currentFontHeight / 2 + topSpace));

		int index = 0;
		int i = 0;
		// Worked: font height 10, available height 200 and y_max 100 put ticks at 0, 15, 35 … 175
		// px above y_zeroPoint, labelled 0, 7, 17 … 87. These match getCoordinate's scale, because
		// the plot runs from y_zeroPoint up to base_y_start_point, exactly graphicAvaliableHeight
		// pixels.
		while (currentHeight < graphicAvaliableHeight) {
			int currentHeightValue = y_zeroPoint;
			int currentValue = 0;
			if (i!=0){
				currentValue = (int) (currentFontHeight * 2 * i - currentFontHeight * 0.5);
			}
			
			currentHeightValue -= currentValue;
			gridHeights.add(new Integer(currentHeightValue));

			canvas.drawLine(x_zeroPoint - line_gap, currentHeightValue,
					x_zeroPoint, currentHeightValue, drawColor);
			String unitStr = getShortStrFromInt(y_max*currentValue/graphicAvaliableHeight);
			int unitStrGap = (int) drawColor.measureText(unitStr);
			if (i!=0){
				canvas.drawText(unitStr, x_zeroPoint - line_gap
						- unitStrGap, y_zeroPoint - currentFontHeight * 2 * i
						+ TextMeasureTools.getHeight(unitStr, drawColor), drawColor);
			}else{
				canvas.drawText(unitStr, x_zeroPoint - line_gap
						- unitStrGap, (int)(y_zeroPoint - currentFontHeight * 0.5+TextMeasureTools.getHeight(unitStr, drawColor)), drawColor);
			}
			currentHeight += currentFontHeight * 2;
			index++;
			i++;
		}

		// In the example the loop ends at 200, and 200 - 5 = 195 < 200 adds one unlabelled tick
		// and grid row 195 px up.
		currentHeight -= currentFontHeight * 0.5;
		if (currentHeight < graphicAvaliableHeight) {
			int currentHeightValue = y_zeroPoint
					- (int) (currentFontHeight * 2 * index - currentFontHeight * 0.5);
			canvas.drawLine(x_zeroPoint - line_gap, currentHeightValue,
					x_zeroPoint, currentHeightValue, drawColor);

			gridHeights.add(new Integer(currentHeightValue));
		}

		this.x_zeroPoint = x_zeroPoint;
		this.y_zeroPoint = y_zeroPoint;
		base_y_start_point = currentFontHeight / 2 + topSpace;

	}

	public String getShortStrFromInt(int value) {
		// Values above 1000 go through NumberFormatTools.getDecimalNumber as value / 1000.0 with 1
		// as its second argument, then get a "k"; 1000 itself stays "1000".
		if (value > 1000) {
			return NumberFormatTools.getDecimalNumber(value / 1000.0, 1) + "k";
		} else {
			return String.valueOf(value);
		}
	}

	public void setPadding(int left, int right, int top, int bottom) {
		pad_left = left;
		pad_right = right;
		pad_top = top;
		pad_bottom = bottom;
	}

	public int getBottomSpace(Canvas canvas, Paint paint) {
		// Legend room: at text size 18, two or fewer lines take 2 * 18 * 1.5 = 54 px, four take 18
		// * 4 * 1.5 + 9 = 117 px, and unit labels add 18 more.
		int lineNameHeight = (int) (paint.getTextSize() * 2 * 1.5);
		if (getNumberOfLines() > 2) {
			lineNameHeight = (int) (paint.getTextSize()
					* getNumberOfLines() * 1.5 + paint.getTextSize() * 0.5);
		}
		if (displayXUnit){
			lineNameHeight = (int) (lineNameHeight + paint.getTextSize());
		}
		
		return pad_bottom + lineNameHeight;
	}

	public int getTopSpace() {
		return title_height + pad_top + line_gap * 2;
	}
	
	public boolean isEnableCustomColor() {
		return enableCustomColor;
	}

	public void setEnableCustomColor(boolean enableCustomColor) {
		this.enableCustomColor = enableCustomColor;
	}

	public int getInvertColor(int incomeColor) {
		// (-1) - c equals ~c, flipping all 32 bits including alpha: opaque black 0xFF000000
		// becomes transparent white 0x00FFFFFF.
		return (-1) - incomeColor;
	}

	/**
	 * Changes the colour of the given Paint and returns that same object, so the caller's paint is
	 * changed too.
	 */
	public Paint getDrawColor(Paint paint) {
		if (!this.isEnableCustomColor()) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(drawColor);
		}
		return paint;
	}

	public void setDrawColor(int color) {
		this.drawColor = color;
	}

	/**
	 * Pixel length of y-axis ticks, also the unit for small layout gaps.
	 */
	int line_gap = 2;

	public long getCurrentValue() {
		return currentValue;
	}

	/**
	 * Reference time handed to every line on the next draw; the visible window starts or ends
	 * here.
	 */
	public void setCurrentValue(long currentValue) {
		this.currentValue = currentValue;
	}

	public boolean isDisplayXUnit() {
		return displayXUnit;
	}

	public void setDisplayXUnit(boolean displayXUnit) {
		this.displayXUnit = displayXUnit;
	}
	
}
