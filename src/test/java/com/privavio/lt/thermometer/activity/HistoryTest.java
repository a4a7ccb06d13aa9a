/*
 * Exercises the curves screen against a 48-hour history in which hour i reads 20.0 + i/10 ℃ and 50
 * + i %. openCurvesAt connects the remembered thermometer at start, waits until Resource reports
 * the history received, taps a main-screen chart and waits for the temperature page to be laid
 * out. The tests step the day view with the arrows and tap the last point to read the marker. They
 * then switch to the month view and step back a month, comparing entries with the formula through
 * assertLine and last. today and firstToday map history indices onto the current calendar day.
 */
package com.privavio.lt.thermometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.analysis.Resource;
import com.privavio.lt.thermometer.fragment.HumidityFragment;
import com.privavio.lt.thermometer.fragment.TemperatureFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;
import java.util.function.IntToDoubleFunction;

/** Temperature and humidity history (history of 48 hours: 20.0 + i/10 ℃, 50 + i %). */
public class HistoryTest extends AppHarness {

    /**
     * today is how many of the 48 hours fall on the current day, and firstToday is the index of
     * the first of them. For example, at 14:xx today is 15 and firstToday is 33; at 23:xx they are
     * 24 and 24.
     */
    private final int today = hoursToday(48);
    private final int firstToday = 48 - today;
    /**
     * Set by openCurvesAt and read by waitForPage, so openCurvesAt must run first.
     */
    private Activity curves;

    @Test
    public void temperatureTabStepsDaysShowsMonthMaxMinAndFollowsTheUnit() throws Exception {
        View page = openCurvesAt(R.id.lineChart);
        LineChart day = page.findViewById(R.id.lineChar);
        View right = page.findViewById(R.id.ivArrowRight);
        IntToDoubleFunction celsius = i -> 20 + i / 10.0;
        // On opening, the day view holds only today's hours, and stepping forward past today is
        // disabled.
        assertLine(day, 0, firstToday, today, celsius);
        assertFalse(right.isEnabled());
        page.findViewById(R.id.ivArrowLeft).performClick();
        // One day back holds a full 24 hours starting at index firstToday - 24; at 14:xx that is
        // indices 9 to 32.
        assertLine(day, 0, firstToday - 24, 24, celsius);
        assertTrue(right.isEnabled());
        right.performClick();
        assertLine(day, 0, firstToday, today, celsius);
        assertFalse(right.isEnabled());
        // The last entry is index 47, so 20 + 47/10 = 24.7. Its hour label is today - 1, the
        // current hour.
        assertEquals(String.format(Locale.ROOT, "%02d:00 / 24.7℃", today - 1), tapLast(day));

        // The device switches to ℉: the charts convert on their next load.
        peer.setReading(23.5f, 45f, 1, 1);
        // The fourth argument of setReading selects the unit, and the app picks it up from a later
        // live reading, which this polls through Resource.isC.
        waitFor("the unit ℉", () -> !Resource.isC);
        // The left-then-right round trip forces a reload without changing the day shown.
        page.findViewById(R.id.ivArrowLeft).performClick();
        right.performClick();
        // For example, 24.7 ℃ × 1.8 + 32 = 76.46, which the marker shows rounded as 76.5℉.
        IntToDoubleFunction fahrenheit = i -> celsius.applyAsDouble(i) * 1.8 + 32;
        assertLine(day, 0, firstToday, today, fahrenheit);
        assertEquals(String.format(Locale.ROOT, "%02d:00 / 76.5℉", today - 1), tapLast(day));

        page.findViewById(R.id.rlMonth).performClick();
        LineChart month = page.findViewById(R.id.monthLineChar);
        assertEquals(View.VISIBLE, month.getVisibility());
        // Values rise with the index, so today's highest point is hour 47 (set 0) and its lowest
        // is hour firstToday (set 1), both converted to ℉.
        assertEquals(fahrenheit.applyAsDouble(47), last(month, 0), 0.01);
        assertEquals(fahrenheit.applyAsDouble(firstToday), last(month, 1), 0.01);

        // A month back, the day tab shows that day, which has no readings.
        page.findViewById(R.id.ivArrowLeft).performClick();
        // The arrow stepped the month back, and the day shown is then a month earlier, well
        // outside the 48 hours, so the set is empty.
        page.findViewById(R.id.rlDay).performClick();
        assertEquals(0, day.getData().getDataSetByIndex(0).getValues().size());
    }

    @Test
    public void humidityTabShowsTheDayAndTheMonthInPercent() throws Exception {
        openCurvesAt(R.id.lineChart2);
        // openCurvesAt returns once the temperature page is laid out; tapping the humidity label
        // is what moves the pager.
        curves.findViewById(R.id.tvHumidity).performClick();
        View page = waitForPage(HumidityFragment.class);
        // Page 1 is the humidity page in ChartFragmentStateAdapter's order. The selected label
        // turns black, and only its underline is visible.
        assertEquals(1, ((ViewPager2) curves.findViewById(R.id.viewPager2)).getCurrentItem());
        assertEquals(ContextCompat.getColor(app, R.color.black),
                ((TextView) curves.findViewById(R.id.tvHumidity)).getCurrentTextColor());
        assertEquals(View.VISIBLE, curves.findViewById(R.id.underLineHumidity).getVisibility());
        assertEquals(View.INVISIBLE, curves.findViewById(R.id.underLineTemperature).getVisibility());

        LineChart day = page.findViewById(R.id.lineChar);
        assertLine(day, 0, firstToday, today, i -> 50 + i);
        // 97 = 50 + 47, the last hour; %% in the format string gives a literal percent sign.
        assertEquals(String.format(Locale.ROOT, "%02d:00 / 97.0%%", today - 1), tapLast(day));

        page.findViewById(R.id.rlMonth).performClick();
        LineChart month = page.findViewById(R.id.monthLineChar);
        // Humidity needs no unit conversion, so the month maximum and minimum are 50 + 47 and 50 +
        // firstToday.
        assertEquals(97f, last(month, 0), 0.01);
        assertEquals(50f + firstToday, last(month, 1), 0.01);

        page.findViewById(R.id.ivArrowLeft).performClick();
        page.findViewById(R.id.rlDay).performClick();
        assertEquals(0, day.getData().getDataSetByIndex(0).getValues().size());
    }

    /** The remembered thermometer connects from the start; its history in, a main-screen chart opens the curves. */
    private View openCurvesAt(int chart) throws Exception {
        grantAndEnable();
        // remember stores the device, so the app connects on its own without going through the
        // list.
        remember();
        // The peer is in range before the app starts, so the automatic connection finds it
        // straight away.
        peerInRange(hours(48));
        Activity main = startApp();
        // Waiting for the full history means the charts opened next are built from all 48 hours.
        waitFor("the history", () -> Resource.getInstance().isReceiveComplete());
        main.findViewById(chart).performClick();
        curves = startNext(main);
        assertTrue(curves instanceof DataCurvesActivity);
        return waitForPage(TemperatureFragment.class);
    }

    /**
     * Several fragments may be alive at once, so this searches the fragment manager for one of the
     * given type whose view exists and has been laid out (width above zero), since tapLast needs
     * real coordinates. The one-element array is a holder the lambda can write into.
     */
    private View waitForPage(Class<? extends Fragment> type) throws InterruptedException {
        View[] page = new View[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : ((FragmentActivity) curves).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.getView().getWidth() > 0) {
                    page[0] = f.getView();
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /**
     * Requires data set set to have exactly count entries, with entry j equal to value(from + j)
     * within 0.01; from is therefore the history index of the chart's first point.
     */
    private static void assertLine(LineChart chart, int set, int from, int count, IntToDoubleFunction value) {
        List<Entry> entries = chart.getData().getDataSetByIndex(set).getValues();
        assertEquals(count, entries.size());
        for (int j = 0; j < count; j++) {
            assertEquals("entry " + j, value.applyAsDouble(from + j), entries.get(j).getY(), 0.01);
        }
    }

    private static float last(LineChart chart, int set) {
        List<Entry> entries = chart.getData().getDataSetByIndex(set).getValues();
        // Throws IndexOutOfBoundsException if the set is empty.
        return entries.get(entries.size() - 1).getY();
    }

    /** Taps the chart's right edge (its last point), draws it and returns the marker's text. */
    private static String tapLast(LineChart chart) {
        long t = SystemClock.uptimeMillis();
        float x = chart.getWidth() - 1, y = chart.getHeight() / 2f;
        // A DOWN and an UP at the same time and place form a tap, which the chart turns into a
        // highlight on the point nearest the right edge, the last one.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The marker's content is refreshed when the chart draws the highlight, so drawing onto an
        // off-screen bitmap is needed before its text can be read.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        MarkerView marker = ReflectionHelpers.getField(chart, "marker");
        return ((TextView) marker.findViewById(R.id.tvContent)).getText().toString();
    }
}
