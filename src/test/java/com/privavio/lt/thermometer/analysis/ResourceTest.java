/*
 * Feeds raw notification bytes into `Resource` and parses them one frame at a time from the test.
 * `feed` hands bytes to `addData` and `put`. `parse` runs one `remove()` on a daemon thread with a
 * 5-second join, so a `remove()` stuck waiting for bytes fails the test instead of hanging it.
 * Frames are built with `ThermometerPeer.frame` from a command byte and a payload. The cases
 * covered are two frames in one notification, a frame split over two notifications, a bad
 * checksum, a stray byte, and hourly history grouped into days and month summaries.
 */
package com.privavio.lt.thermometer.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.entity.HumidityEntity;
import com.privavio.lt.thermometer.entity.MonthDataEntity;
import com.privavio.lt.thermometer.peer.ThermometerPeer;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Frame parsing and history grouping in Resource, driven directly in the test thread. */
public class ResourceTest extends AppHarness {

    private Resource resource;

    /** After the harness has made a fresh Resource, which no parser thread of an earlier test waits on. */
    @Before
    public void freshResource() {
        resource = Resource.getInstance();
    }

    @Test
    public void twoReadingFramesInOneNotificationAreParsedInTurn() throws Exception {
        byte[] warm = reading(235, 450, 1, 0);
        byte[] cold = reading(-100, 999, 0, 1); // FF 9C: -10.0
        // Both frames arrive in one notification, and each `parse()` consumes exactly one of them.
        feed(concat(warm, cold));

        parse();
        assertEquals(23.5f, resource.getTemperature(), 0f);
        assertEquals(45.0f, resource.getHumidity(), 0f);
        assertEquals(1, resource.getPower());
        // `isC` is static and follows the unit byte of the last parsed reading: unit 0 gives true,
        // 1 gives false.
        assertTrue(Resource.isC);

        parse();
        assertEquals(-10.0f, resource.getTemperature(), 0f);
        assertEquals(99.9f, resource.getHumidity(), 0f);
        assertEquals(0, resource.getPower());
        assertFalse(Resource.isC);
    }

    @Test
    public void aSplitFrameWaitsForItsRestAndABadFrameIsSkipped() throws Exception {
        byte[] frame = reading(235, 450, 1, 0);
        feed(Arrays.copyOfRange(frame, 0, 6));
        parse();
        assertEquals("not parsed before it is complete", 0f, resource.getTemperature(), 0f);
        feed(Arrays.copyOfRange(frame, 6, frame.length));
        parse();
        assertEquals(23.5f, resource.getTemperature(), 0f);

        byte[] bad = reading(-100, 999, 0, 1);
        // Incrementing the byte just before the tail breaks the checksum. The temperature and unit
        // from the good frame must therefore remain.
        bad[bad.length - 2]++;
        feed(bad);
        parse();
        assertEquals(23.5f, resource.getTemperature(), 0f);
        assertTrue(Resource.isC);

        // The next good frame after the bad checksum, a stray byte, and an hour frame that fails
        // (no current date) is parsed.
        feed(concat(new byte[]{0x11}, reading(-100, 999, 0, 1)));
        // `parseUntil` is used here instead of a single `parse`, because the number of `remove()`
        // calls needed to skip the stray byte is not fixed.
        parseUntil(() -> resource.getTemperature() == -10.0f);
        // This 0xA3 hour frame holds one record: 0x00C8 is 200, or 20.0, and 0x01F4 is 500, or
        // 50.0. It fails because no current date has been set, yet the reading after it must still
        // be parsed.
        feed(concat(frame(0xA3, 0, 200, 1, 244), reading(250, 400, 1, 0)));
        parseUntil(() -> resource.getTemperature() == 25.0f);
    }

    /** remove() until the condition holds, at most 40 times. */
    private void parseUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            parse();
        }
        assertTrue("parsing stalled", condition.getAsBoolean());
    }

    @Test
    public void hoursEndAtTheCurrentDateAndGroupByDayWithoutUnsetHumidity() throws Exception {
        // 30 hours ending 2026-03-02 05:00: March 1 00:00-23:00 and March 2 00:00-05:00.
        resource.setCurrentDate(new GregorianCalendar(2026, 2, 2, 5, 0).getTime());
        // Each hour takes four bytes: temperature, then humidity, each as a big-endian 16-bit
        // value in tenths.
        int[] payload = new int[30 * 4];
        for (int i = 0; i < 30; i++) {
            boolean unset = i == 7 || i == 27; // 0xFFFF humidity, with an out-of-range temperature
            // Worked values: for hour i under 24, -50+10i gives -5.0 at i=0 up to 18.0 at i=23.
            // After that, 300-i gives 27.6 at i=24 down to 27.1 at i=29. These are the day minima
            // and maxima asserted below.
            int t = unset ? 999 : (i < 24 ? -50 + i * 10 : 300 - i);
            // 500-i gives 50.0 at i=0, 47.7 at i=23, 47.6 at i=24 and 47.1 at i=29.
            int h = unset ? 0xFFFF : 500 - i;
            // `frame()` keeps only the low byte of each int, so `t >> 8` and `t` supply the high
            // and low bytes. For -50 the high byte becomes 0xFF.
            payload[i * 4] = t >> 8;
            payload[i * 4 + 1] = t;
            payload[i * 4 + 2] = h >> 8;
            payload[i * 4 + 3] = h;
        }
        feed(frame(0xA3, payload));
        parse();

        List<HumidityEntity> march1 = resource.getDayList(new GregorianCalendar(2026, 2, 1, 12, 0).getTime());
        // March 1 has 24 hours; dropping the unset hour at i=7 leaves 23.
        assertEquals(23, march1.size());
        assertEquals("20260301 00", hour(march1.get(0)));
        assertEquals(-5.0f, march1.get(0).temperature, 0f);
        // Index 22 is the last entry at 23:00, because 07:00 was dropped.
        assertEquals("20260301 23", hour(march1.get(22)));
        for (HumidityEntity e : march1) {
            // An unset 0xFFFF humidity would read as 6553.5, so every value being below 100 shows
            // it was left out.
            assertTrue(e.humidity < 100f);
        }
        // March 2 has six hours, from i=24 to i=29; dropping the unset i=27 leaves 5.
        assertEquals(5, resource.getDayList(new GregorianCalendar(2026, 2, 2).getTime()).size());

        // Any date in March selects the month, and only the two days that have data appear.
        List<MonthDataEntity> month = resource.getMonthList(new GregorianCalendar(2026, 2, 15).getTime());
        assertEquals(2, month.size());
        // Had the unset hours been kept, their 99.9 temperature and 0xFFFF humidity would have
        // become the day maxima.
        assertDay(month.get(0), "20260301", -5.0f, 18.0f, 47.7f, 50.0f);
        assertDay(month.get(1), "20260302", 27.1f, 27.6f, 47.1f, 47.6f);
    }

    private static void assertDay(MonthDataEntity day, String date, float tMin, float tMax, float hMin, float hMax) {
        assertEquals(date, new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(day.date));
        // The tolerance of 0.001 absorbs float rounding of values that were built from tenths.
        assertEquals(tMin, day.temperatureMin, 0.001f);
        assertEquals(tMax, day.temperatureMax, 0.001f);
        assertEquals(hMin, day.humidityMin, 0.001f);
        assertEquals(hMax, day.humidityMax, 0.001f);
    }

    private static String hour(HumidityEntity e) {
        return new SimpleDateFormat("yyyyMMdd HH", Locale.ROOT).format(e.date);
    }

    /** One remove(); it waits while under 4 bytes are buffered, so a lost frame fails here instead of hanging. */
    private void parse() throws InterruptedException {
        Thread parser = new Thread(resource::remove);
        // The thread is a daemon, so a `remove()` that stays blocked after the failed assert does
        // not keep the JVM alive.
        parser.setDaemon(true);
        parser.start();
        parser.join(5000);
        assertFalse("remove() blocked: too few bytes left buffered", parser.isAlive());
    }

    private void feed(byte[] notification) {
        resource.addData(notification);
        resource.put();
    }

    /** A2 reading: temperature and humidity in tenths, battery, unit (0 = ℃). */
    private static byte[] reading(int t, int h, int power, int unit) {
        // Each 16-bit value is passed as its high byte then its low byte. A negative t works
        // because only the low 8 bits of each int are kept.
        return frame(0xA2, t >> 8, t, h >> 8, h, power, unit);
    }

    private static byte[] frame(int cmd, int... payload) {
        // The cast keeps the low 8 bits, so callers can pass `t >> 8` and `t` without masking.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return ThermometerPeer.frame(cmd, bytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
