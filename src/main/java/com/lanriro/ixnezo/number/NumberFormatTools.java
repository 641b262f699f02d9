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
     * @param intNumber number to format
     * @param numOfDigitsDecimal maximum number of decimal digits
     * @return the formatted number
     */
    public static String getDecimalNumber(double intNumber, int numOfDigitsDecimal) {
    	// This builds "#." plus one "#" per digit, e.g. 2 gives "#.##", so 3.14159 formats as
    	// "3.14" and 2.0 as "2".
    	String fmt = FORMAT_UNIT + ".";
    	for (int i=0;i<numOfDigitsDecimal;i++) fmt += FORMAT_UNIT;
        DecimalFormat df = new DecimalFormat(fmt);
        return df.format(intNumber);
    }
    
}
