// Stand-in for the chart library's YAxis (stubs/): enabled/axis-line switches, space around data.
package com.github.mikephil.charting.components;

public class YAxis {

    public enum AxisDependency { LEFT }

    private boolean enabled = true;
    private boolean drawAxisLine = true;
    private float spaceTop = 10f;
    private float spaceBottom = 10f;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

    // Space above the highest value, in percent of the value range.
    public void setSpaceTop(float percent) { spaceTop = percent; }
    public float getSpaceTop() { return spaceTop; }

    // Space below the lowest value, in percent of the value range.
    public void setSpaceBottom(float percent) { spaceBottom = percent; }
    public float getSpaceBottom() { return spaceBottom; }
}
