// Stand-in for AChartEngine's org.achartengine.GraphicalView (not served by any registry here):
// the View that draws a chart over its whole area, written from the calls StatisticFragment makes.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.TimeChart;

public class GraphicalView extends View {

    private final TimeChart chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, TimeChart chart) {
        super(context);
        this.chart = chart;
    }

    public TimeChart getChart() {
        return chart;
    }

    /** draws the chart again with the current data and settings; callable from any thread */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }
}
