/*
 * Shows a chart marker for a highlighted temperature point, labelled with its x-axis text and its
 * y value plus a unit symbol chosen by the shared Resource.isC flag; setXData must supply the
 * labels before the first highlight.
 */
package com.privavio.lt.thermometer.marker;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.analysis.Resource;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 温度marker
 */

@SuppressWarnings("unused")
public class TemperatureMarkerView extends MarkerView {

    private final TextView tvContent;
    private ArrayList<String> xData;

    public TemperatureMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        String unit;
        // Only the symbol follows the flag; the y value is printed as stored, with no conversion
        // here.
        if(Resource.isC){
            unit = "℃";
        }else{
            unit = "℉";
        }

        // x is truncated to an int index into xData, e.g. x 3 and y 21.44 show the fourth label +
        // " / 21.4℃".
        tvContent.setText(xData.get((int) e.getX()) + " / " + String.format(Locale.CHINA, "%.1f", e.getY()) + unit);

        super.refreshContent(e, highlight);

    }

    @Override
    public MPPointF getOffset() {
        // this will center the marker-view horizontally
        return new MPPointF(-(getWidth() >> 1), -(getHeight() << 1));
    }

    public void setXData(ArrayList<String> xData) {
        this.xData = xData;
    }

}
