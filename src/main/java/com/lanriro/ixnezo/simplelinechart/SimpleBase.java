package com.lanriro.ixnezo.simplelinechart;

import android.graphics.Canvas;

/**
 * Base implements to draw simple base area.
 * 
 */
public class SimpleBase extends Base {

	public SimpleBase(int color, String name)
	{
		super(color, name);
	}

	@Override
	public void draw(Canvas canvas, 
			int width, 
			int height, 
			int spaceLeft,
			int spaceTop)
	{
		//padding to left side
		int left = spaceLeft + 1;
		
		// toHexString of an opaque ARGB colour yields eight digits, so these parsers read the
		// alpha byte and the red byte, not red, green and blue.
		int r = DrawTools.HexToR(Integer.toHexString(getColor())) ;
		int g = DrawTools.HexToG(Integer.toHexString(getColor())) ;
		int b = DrawTools.HexToB(Integer.toHexString(getColor())) ;
		
		// The width runs from the padded left edge to one past the given width.
		DrawTools.drawGradientRect(canvas, left, spaceTop, width + 1 - left, height - spaceTop, r, g, b) ;
	}

}
