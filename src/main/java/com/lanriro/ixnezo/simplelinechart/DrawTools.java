/*
 * Chart drawing helpers: derive darker shades of an RGB colour, split a six-digit hex colour
 * string into channel values, and shrink a Paint's text size step by step until text fits a
 * length.
 */
package com.lanriro.ixnezo.simplelinechart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lanriro.ixnezo.text.TextMeasureTools;

public  class DrawTools {
	private static String TAG = "DrawTools";
	
	/**
	 * Four shades of one colour, darkened through shadowColor by 0, 50, 100 and 10, in that order.
	 */
	public static int[] getGradientArray(int r, int g, int b)
	{
		return new int[]
		{ 
			shadowColor( r, g, b , 0) ,
			shadowColor( r, g, b , 50) ,
			shadowColor( r, g, b , 100) ,
			shadowColor( r, g, b , 10) 
		};
	}
	
	/**
	 * Subtracts a from each channel and clamps at 0, so shadowColor(30, 200, 120, 50) gives rgb(0,
	 * 150, 70).
	 */
	public static int shadowColor(int r, int g, int b, int a)
	{
		return Color.rgb(	((r-a) < 0 ? 0 : (r-a)),
							((g-a) < 0 ? 0 : (g-a)),
							((b-a) < 0 ? 0 : (b-a)));		
	}
	
	public static void drawGradientRect(Canvas c, int left , int top , int width , int height,  
			int r, int g, int b)
	{
	      
		int[] xs = new int[] { left, left, left + width, left + width } ;
	    int[] ys = new int[] { top, top + height, top + height, top };
	    getGradientArray(r, g, b);
	}	
	private static final char PREFIX = '#';
	public static int HexToR(String h) 
	{
		// Takes the first two hex digits as the red channel, e.g. "ff8000" gives 255.
		return (Integer.parseInt(cutHex(h).substring(0,2),16)%256) ; 
	}
	/**
	 * With a leading '#' keeps the six characters after it; any other string comes back unchanged,
	 * so "#ff8000" and "ff8000" both yield "ff8000".
	 */
	public static String cutHex(String h){ return (h.charAt(0)==PREFIX) ? h.substring(1,7) : h;	}
	public static int HexToG(String h) 
	{ 
		return (Integer.parseInt(cutHex(h).substring(2,4),16)%256); 
	}
	public static int HexToB(String h) 
	{ 
		return (Integer.parseInt(cutHex(h).substring(4,6),16)%256); 
	}
	/**
	 * WIDTH is false, so any false flag passed to the Canvas overload selects the width check.
	 */
	public static boolean HEIGHT = true ;
	public static boolean WIDTH = false ;
	/**
	 * Recursively lowers the text size by 1 while measured width plus sub exceeds lenght, then
	 * returns the size: a width of 130 with sub 10 against lenght 120 keeps shrinking until the
	 * sum is at most 120. Text whose measured height is not above 1 returns 1 and leaves the paint
	 * as it is.
	 */
	public static float autoFontSizeReducer(Paint paint , int lenght , String text , int sub)
	{
		if(TextMeasureTools.getHeight(text,paint) > 1)
		{
			int pos = (int)(paint.measureText(text) + sub) ;
			if(pos > lenght)
			{
				paint.setTextSize(paint.getTextSize() - 1);
				return autoFontSizeReducer(paint,lenght, text, sub);			
			}
			else
			{
				return paint.getTextSize() ;
			}
		}
		else
		{
			return 1;
		}
		
	}
	
	/**
	 * Same shrinking loop, comparing either width or height plus sub against lenght; when the
	 * height is not above 1, the size is forced to 1.
	 */
	public static Paint autoFontSizeReducer(Canvas c,Paint paint , int lenght , String text , int sub,boolean WidthOrHeight)
	{
		if(WidthOrHeight == WIDTH)
		{	
		if(TextMeasureTools.getHeight(text,paint) > 1)
		{
			int pos = (int)(paint.measureText(text) + sub) ;
			if(pos > lenght)
			{
				paint.setTextSize(paint.getTextSize() - 1);
				return autoFontSizeReducer(c,paint,lenght, text, sub,WIDTH);			
			}
			else
			{
				return paint ;
			}
		}
		else
		{
			paint.setTextSize(1);
			return paint;
		}
		}
		else
		{
		if(TextMeasureTools.getHeight(text,paint) > 1)
		{
			int pos = TextMeasureTools.getHeight(text,paint) + sub;
			if(pos > lenght)
			{
				paint.setTextSize(paint.getTextSize() - 1);
				return autoFontSizeReducer(c,paint,lenght, text, sub , HEIGHT);			
			}
			else
			{
				return paint ;
			}
		}
		else
		{
			paint.setTextSize(1);
			return paint;
		}
		}
	}
}
