// Stand-in for the chart library's ValueFormatter (stubs/): value to label text; app subclasses it.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public class ValueFormatter {

    // Default text when no formatter is set: one decimal.
    public String getFormattedValue(float value) { return String.format(Locale.US, "%.1f", value); }
}
