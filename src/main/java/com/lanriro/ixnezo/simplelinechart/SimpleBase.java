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
		
		// The parsers read the six red, green and blue digits; the alpha byte is left out.
		String rgb = String.format("%06x", getColor() & 0xFFFFFF);
		int r = DrawTools.HexToR(rgb) ;
		int g = DrawTools.HexToG(rgb) ;
		int b = DrawTools.HexToB(rgb) ;
		
		// The width runs from the padded left edge to one past the given width.
		DrawTools.drawGradientRect(canvas, left, spaceTop, width + 1 - left, height - spaceTop, r, g, b) ;
	}

}
