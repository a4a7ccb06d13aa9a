// Stand-in for the chart library's MarkerView (stubs/): an inflated layout the chart draws at a
// selected entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

    // Stored only: the chart draws the marker at the point plus getOffset() without clamping.
    private LineChart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) { chartView = chart; }

    // Called before each draw; subclasses update their views here. The chart measures and lays
    // the marker out afterwards.
    public void refreshContent(Entry e, Highlight highlight) {
    }

    // Offset of the marker's top-left corner from the entry's point, in pixels.
    public MPPointF getOffset() { return new MPPointF(0, 0); }
}
