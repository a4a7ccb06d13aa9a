// Stand-in for the chart library's XAxis (stubs/): label/line/grid switches, position, formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis {

    /**
     * Only BOTTOM exists here and it is also the default, whereas the library's enum has more
     * positions and defaults to TOP.
     */
    public enum XAxisPosition { BOTTOM }

    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    // Stored only: labels are always drawn below the chart.
    private XAxisPosition position = XAxisPosition.BOTTOM;
    private ValueFormatter valueFormatter = new ValueFormatter();

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setPosition(XAxisPosition position) { this.position = position; }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter != null ? formatter : new ValueFormatter();
    }
    public ValueFormatter getValueFormatter() { return valueFormatter; }
}
