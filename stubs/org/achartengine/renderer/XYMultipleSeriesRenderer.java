// Stand-in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer (not served by any
// registry here): the settings a TimeChart draws with (axis ranges per Y scale, colours, labels, grid,
// margins, legend), written from the calls StatisticFragment makes. Unset axis ranges follow the data.
// There are no touch gestures in this stand-in, so zoom and pan stay off whatever is set.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private double xAxisMin = Double.NaN;
    private final double[] yAxisMin, yAxisMax;
    private final int[] yLabelsColor;
    private final Paint.Align[] yLabelsAlign, yAxisAlign;
    private boolean applyBackgroundColor;
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int xLabels = 5, yLabels = 5;
    private float labelsTextSize = 10, legendTextSize = 12;
    private boolean showGridX, showGridY, showLegend = true, antialiasing = true;
    /** top, left, bottom, right */
    private int[] margins = {20, 30, 10, 20};
    private float yLabelsPadding, yLabelsVerticalPadding, xLabelsPadding;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        yAxisMin = new double[scaleNumber];
        yAxisMax = new double[scaleNumber];
        Arrays.fill(yAxisMin, Double.NaN);
        Arrays.fill(yAxisMax, Double.NaN);
        yLabelsColor = new int[scaleNumber];
        Arrays.fill(yLabelsColor, Color.LTGRAY);
        yLabelsAlign = new Paint.Align[scaleNumber];
        Arrays.fill(yLabelsAlign, Paint.Align.CENTER);
        yAxisAlign = new Paint.Align[scaleNumber];
        Arrays.fill(yAxisAlign, Paint.Align.LEFT);
    }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        seriesRenderers.add(index, renderer);
    }

    /** the renderer of the series at index, null if there is none */
    public XYSeriesRenderer getSeriesRendererAt(int index) {
        // An index past the end gives null in this stub, unlike AChartEngine, whose list lookup
        // throws.
        return index < seriesRenderers.size() ? seriesRenderers.get(index) : null;
    }

    public void setXAxisMin(double min) { xAxisMin = min; }
    public double getXAxisMin() { return xAxisMin; }
    public void setYAxisMin(double min, int scale) { yAxisMin[scale] = min; }
    public double getYAxisMin(int scale) { return yAxisMin[scale]; }
    public void setYAxisMax(double max, int scale) { yAxisMax[scale] = max; }
    public double getYAxisMax(int scale) { return yAxisMax[scale]; }

    /** whether the margins around the plot are painted in the margins colour */
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setAxesColor(int color) { axesColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
    public int getYLabelsColor(int scale) { return yLabelsColor[scale]; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }

    /** about how many labels the Y axis gets; they fall on round values */
    public void setYLabels(int count) { yLabels = count; }
    public int getYLabels() { return yLabels; }
    public int getXLabels() { return xLabels; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public float getLegendTextSize() { return legendTextSize; }

    /** vertical grid lines at the X labels */
    public void setShowGridX(boolean show) { showGridX = show; }
    public boolean isShowGridX() { return showGridX; }
    /** horizontal grid lines at the Y labels */
    public void setShowGridY(boolean show) { showGridY = show; }
    public boolean isShowGridY() { return showGridY; }

    /** top, left, bottom, right, in pixels */
    public void setMargins(int[] margins) { this.margins = margins; }
    public int[] getMargins() { return margins; }

    /** how the Y labels are aligned against their axis: LEFT puts them right of it */
    public void setYLabelsAlign(Paint.Align align, int scale) { yLabelsAlign[scale] = align; }
    public Paint.Align getYLabelsAlign(int scale) { return yLabelsAlign[scale]; }
    /** the side of the plot the Y axis is on (LEFT or RIGHT) */
    public void setYAxisAlign(Paint.Align align, int scale) { yAxisAlign[scale] = align; }
    public Paint.Align getYAxisAlign(int scale) { return yAxisAlign[scale]; }

    /** gap between the Y axis and its labels */
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    /** how far a Y label's baseline sits above its value */
    public void setYLabelsVerticalPadding(float padding) { yLabelsVerticalPadding = padding; }
    public float getYLabelsVerticalPadding() { return yLabelsVerticalPadding; }
    /** gap between the X axis and the top of its labels */
    public void setXLabelsPadding(float padding) { xLabelsPadding = padding; }
    public float getXLabelsPadding() { return xLabelsPadding; }

    public void setShowLegend(boolean show) { showLegend = show; }
    public boolean isShowLegend() { return showLegend; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
    public boolean isAntialiasing() { return antialiasing; }

    /** accepted for the callers; the stand-in has no zoom gesture */
    public void setZoomEnabled(boolean x, boolean y) { }
    /** accepted for the callers; the stand-in has no pan gesture */
    public void setPanEnabled(boolean x, boolean y) { }
}
