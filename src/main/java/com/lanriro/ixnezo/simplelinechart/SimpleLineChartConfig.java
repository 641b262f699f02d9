/*
 * Holds two public string constants: a version label and a one-line description.
 */
package com.lanriro.ixnezo.simplelinechart;

public class SimpleLineChartConfig {
	public static final String version = "1.0.0";
	public static final String description = "Help you draw line chart easily.";
}
