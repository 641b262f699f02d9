// Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (not served by any registry
// here): how one series is drawn (line colour and width, fills), written from StatisticFragment's calls.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private float lineWidth = 1;
    private final List<FillOutsideLine> fills = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return fills;
    }

    /** an area filled between the series line and the bottom of the plot */
    public static class FillOutsideLine {

        /**
         * This stub has only BOUNDS_ALL; AChartEngine's enum has more fill types, such as BELOW
         * and ABOVE.
         */
        public enum Type {
            /** below the line over the whole series */
            BOUNDS_ALL
        }

        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
