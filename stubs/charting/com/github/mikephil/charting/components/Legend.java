// Stand-in for the chart library's Legend (stubs/): only the enabled flag; no legend is drawn.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
