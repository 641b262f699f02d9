// Stand-in for AChartEngine's org.achartengine.model.TimeSeries (not served by any registry here):
// a titled series of (time, value) points, written from the calls StatisticFragment makes.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {

    private final String title;
    private final List<double[]> points = new ArrayList<>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** x is the time in milliseconds */
    public synchronized void add(Date x, double y) {
        points.add(new double[]{x.getTime(), y});
    }

    /** a copy of the points as {x, y} pairs, safe to read while the series grows */
    public synchronized List<double[]> getPoints() {
        return new ArrayList<>(points);
    }
}
