/*
 * Shows a chart marker for a highlighted humidity point, labelled with that point's x-axis text
 * and its y value as a percent; setXData must hand over the label list before the first highlight
 * is drawn, since refreshContent reads from it.
 */
package com.privavio.lt.thermometer.marker;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.privavio.lt.thermometer.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Description: 自定义markerView
 */
@SuppressWarnings("unused")
public class HumidityMarkerView extends MarkerView {

    private final TextView tvContent;
    private ArrayList<String> xData;

    public HumidityMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's x is cast to an int and used as an index into xData, so the labels must line
        // up with the entry x positions; e.g. x 8 and y 56.27 show the ninth label + " / 56.3%".
        tvContent.setText(xData.get((int)e.getX()) + " / " + String.format(Locale.CHINA, "%.1f", e.getY()) + "%");

        super.refreshContent(e, highlight);
    }

    /**
     * Shifts the marker left by half its width and up by twice its height, so it sits centred
     * above the point.
     */
    @Override
    public MPPointF getOffset() {
        // this will center the marker-view horizontally
        return new MPPointF(-(getWidth() >> 1), -(getHeight() << 1));
    }

    // 添加x轴数据
    public void setXData(ArrayList<String> xData){
        this.xData = xData;
    }

}
