/*
 * Checks what connecting to the remembered thermometer puts on the main screen. Once the device
 * name replaces the disconnected tip, the peer must have received exactly three commands in order.
 * The live temperature, humidity and comfort tip must then be shown, and both main charts must
 * hold today's part of a 30-hour history. The second test repeats the connection with a peer that
 * refuses the larger MTU and still expects the reading.
 */
package com.privavio.lt.thermometer.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Sync and show the live reading. */
public class LiveReadingTest extends AppHarness {

    @Test
    public void connectionSyncsTheReadingTheNameAndTodaysCharts() throws Exception {
        grantAndEnable();
        remember();
        peerInRange(hours(30));
        Activity main = startApp();
        // The name appearing in tvBleSignTip marks the end of the sync, so the checks below read
        // settled values.
        waitFor("the name once the history is in", () -> NAME.equals(text(main, R.id.tvBleSignTip)));

        // Comparing the exact list also rules out repeated or extra commands.
        assertEquals(Arrays.asList(0xA1, 0xA2, 0xA3), peer.getCommands());
        assertEquals("23.5", text(main, R.id.tvTemperature));
        assertEquals("45.0", text(main, R.id.tvHumidity));
        assertEquals(app.getString(R.string.current_temperature, app.getString(R.string.Comfort), app.getString(R.string.Comfort)),
                text(main, R.id.tvTip));

        // min(30, hour + 1): for example, 15 at 14:xx and 24 at 23:xx.
        int today = hoursToday(30);
        List<Entry> temperatures = ((LineChart) main.findViewById(R.id.lineChart)).getData().getDataSetByIndex(0).getValues();
        List<Entry> humidities = ((LineChart) main.findViewById(R.id.lineChart2)).getData().getDataSetByIndex(0).getValues();
        assertEquals(today, temperatures.size());
        assertEquals(today, humidities.size());
        // The last hour of the history is now.
        assertEquals(20f + 29 / 10f, temperatures.get(today - 1).getY(), 0.01f);
        // The newest entry is history index 29: 20 + 2.9 = 22.9 ℃ and 50 + 29 = 79 %.
        assertEquals(50f + 29, humidities.get(today - 1).getY(), 0.01f);
    }

    @Test
    public void aThermometerThatRefusesTheLargerMtuStillSyncs() throws Exception {
        grantAndEnable();
        remember();
        // refuseMtu makes the peer reject the MTU request; the connection must still carry through
        // to the name and the reading.
        peerInRange(hours(30)).refuseMtu();
        Activity main = startApp();
        waitFor("the name once the history is in", () -> NAME.equals(text(main, R.id.tvBleSignTip)));
        assertEquals("23.5", text(main, R.id.tvTemperature));
    }
}
