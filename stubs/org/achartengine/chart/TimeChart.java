// Stand-in for AChartEngine's org.achartengine.chart.TimeChart (not served by any registry here):
// draws the time series of a dataset with the settings of a renderer onto a Canvas, written from the
// calls StatisticFragment makes. All series share Y scale 0; X values are times in milliseconds.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TimeChart {

    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /** steps between X labels, so that they fall on round times */
    private static final long[] TIME_STEPS = {60000L, 5 * 60000L, 15 * 60000L, 30 * 60000L, HOUR, 2 * HOUR,
            3 * HOUR, 4 * HOUR, 6 * HOUR, 12 * HOUR, DAY, 2 * DAY, 7 * DAY, 14 * DAY, 28 * DAY};

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private String dateFormat = "dd.MM";

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** the SimpleDateFormat pattern of the X labels */
    public void setDateFormat(String format) {
        dateFormat = format;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        int[] m = renderer.getMargins();
        float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];

        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, top, paint);
            canvas.drawRect(x, bottom, x + width, y + height, paint);
            canvas.drawRect(x, top, left, bottom, paint);
            canvas.drawRect(right, top, x + width, bottom, paint);
        }

        List<TimeSeries> series = dataset.getSeries();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (TimeSeries s : series) {
            for (double[] p : s.getPoints()) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        minX = orIfUnset(renderer.getXAxisMin(), minX);
        minY = orIfUnset(renderer.getYAxisMin(0), minY);
        maxY = orIfUnset(renderer.getYAxisMax(0), maxY);
        if (minX == Double.MAX_VALUE) {
            // no data and no range set
            minX = System.currentTimeMillis() - DAY;
        }
        if (maxX <= minX) {
            maxX = minX + HOUR;
        }
        if (minY == Double.MAX_VALUE) {
            minY = 0;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
        float xScale = (float) ((right - left) / (maxX - minX));
        float yScale = (float) ((bottom - top) / (maxY - minY));

        // grid and labels
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(renderer.getLabelsTextSize());
        float axisX = renderer.getYAxisAlign(0) == Paint.Align.RIGHT ? right : left;
        Paint.Align yAlign = renderer.getYLabelsAlign(0);
        float labelX = yAlign == Paint.Align.LEFT ? axisX + renderer.getYLabelsPadding()
                : yAlign == Paint.Align.RIGHT ? axisX - renderer.getYLabelsPadding() : axisX;
        double yStep = niceStep((maxY - minY) / Math.max(1, renderer.getYLabels()));
        for (double v = Math.ceil(minY / yStep) * yStep; v <= maxY + yStep / 1000; v += yStep) {
            float py = (float) (bottom - (v - minY) * yScale);
            if (renderer.isShowGridY()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, py, right, py, paint);
            }
            paint.setColor(renderer.getYLabelsColor(0));
            paint.setTextAlign(yAlign);
            canvas.drawText(formatValue(v), labelX, py - renderer.getYLabelsVerticalPadding(), paint);
        }

        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
        long xStep = TIME_STEPS[TIME_STEPS.length - 1];
        for (long step : TIME_STEPS) {
            if ((maxX - minX) / step <= renderer.getXLabels()) {
                xStep = step;
                break;
            }
        }
        // round times are counted in local time
        long offset = TimeZone.getDefault().getOffset((long) minX);
        long t = (long) Math.ceil((minX + offset) / xStep) * xStep - offset;
        float labelY = bottom + renderer.getXLabelsPadding() + renderer.getLabelsTextSize();
        for (; t <= maxX; t += xStep) {
            float px = (float) (left + (t - minX) * xScale);
            if (renderer.isShowGridX()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(format.format(new Date(t)), px, labelY, paint);
        }

        // series: fill below, then the line
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < series.size(); i++) {
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            List<double[]> points = series.get(i).getPoints();
            if (seriesRenderer == null || points.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (int p = 0; p < points.size(); p++) {
                float px = (float) (left + (points.get(p)[0] - minX) * xScale);
                float py = (float) (bottom - (points.get(p)[1] - minY) * yScale);
                if (p == 0) {
                    line.moveTo(px, py);
                } else {
                    line.lineTo(px, py);
                }
            }
            float firstX = (float) (left + (points.get(0)[0] - minX) * xScale);
            float lastX = (float) (left + (points.get(points.size() - 1)[0] - minX) * xScale);
            for (XYSeriesRenderer.FillOutsideLine fill : seriesRenderer.getFillOutsideLines()) {
                Path area = new Path(line);
                area.lineTo(lastX, bottom);
                area.lineTo(firstX, bottom);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(seriesRenderer.getColor());
            if (points.size() == 1) {
                line.lineTo(firstX, (float) (bottom - (points.get(0)[1] - minY) * yScale));
            }
            canvas.drawPath(line, paint);
        }
        canvas.restore();

        // axes
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(axisX, top, axisX, bottom, paint);

        if (renderer.isShowLegend()) {
            paint.setTextSize(renderer.getLegendTextSize());
            paint.setTextAlign(Paint.Align.LEFT);
            float lx = left, ly = y + height - renderer.getLegendTextSize() / 3;
            for (int i = 0; i < series.size(); i++) {
                XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
                if (seriesRenderer == null) {
                    continue;
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(seriesRenderer.getColor());
                float size = renderer.getLegendTextSize();
                canvas.drawRect(lx, ly - size * 0.7f, lx + size * 0.7f, ly, paint);
                String title = series.get(i).getTitle();
                canvas.drawText(title, lx + size, ly, paint);
                lx += size * 2 + paint.measureText(title);
            }
        }
    }

    private static double orIfUnset(double value, double otherwise) {
        return Double.isNaN(value) ? otherwise : value;
    }

    /** 1, 2 or 5 times a power of ten, at least raw */
    private static double niceStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double f : new double[]{1, 2, 5}) {
            if (f * magnitude >= raw) {
                return f * magnitude;
            }
        }
        return 10 * magnitude;
    }

    private static String formatValue(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }
}
