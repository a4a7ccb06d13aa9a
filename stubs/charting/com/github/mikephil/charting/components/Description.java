// Stand-in for the chart library's Description (stubs/): no members; the app only passes null.
package com.github.mikephil.charting.components;

public class Description {
}
