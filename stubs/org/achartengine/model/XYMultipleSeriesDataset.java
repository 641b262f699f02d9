// Stand-in for AChartEngine's org.achartengine.model.XYMultipleSeriesDataset (not served by any
// registry here): the series a chart draws, by index, written from the calls StatisticFragment makes.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<TimeSeries> series = new ArrayList<>();

    public synchronized void addSeries(int index, TimeSeries s) {
        series.add(index, s);
    }

    public synchronized void clear() {
        series.clear();
    }

    /** a copy of the series list, safe to read while another thread refills the dataset */
    public synchronized List<TimeSeries> getSeries() {
        return new ArrayList<>(series);
    }
}
