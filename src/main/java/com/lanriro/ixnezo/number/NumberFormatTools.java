package com.lanriro.ixnezo.number;

import java.text.DecimalFormat;

/**
 * Number formatting functions.
 */
public class NumberFormatTools {

	private static final String FORMAT_UNIT = "#";
	
    /**
     * Creates decimal representation
     *
     * @param number number to format
     * @param numOfDigitsDecimal maximum number of decimal digits
     * @return the formatted number
     */
    public static String getDecimalNumber(double number, int numOfDigitsDecimal) {
    	// This builds "0." plus one "#" per digit, e.g. 2 gives "0.##", so 3.14159 formats as
    	// "3.14", 0.5 as "0.5" and 2.0 as "2"; with no digits it is "0", without a separator.
    	String fmt = numOfDigitsDecimal > 0 ? "0." : "0";
    	for (int i=0;i<numOfDigitsDecimal;i++) fmt += FORMAT_UNIT;
        DecimalFormat df = new DecimalFormat(fmt);
        return df.format(number);
    }
    
}
