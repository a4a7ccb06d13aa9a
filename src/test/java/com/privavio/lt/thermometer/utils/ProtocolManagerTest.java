/*
 * Compares every frame `ProtocolManager` builds against an upper-case hex string from
 * `CommonUtil.bytesToHexString`. Each expected string covers the whole frame, from the AAAA start
 * to the final 55. A change in command, length, payload or checksum therefore fails the test.
 */
package com.privavio.lt.thermometer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.GregorianCalendar;

/** Every frame the app writes to the thermometer, byte for byte. */
@RunWith(RobolectricTestRunner.class) // ProtocolManager logs through android.util.Log
public class ProtocolManagerTest {

    private final ProtocolManager protocol = ProtocolManager.getInstance();

    @Test
    public void dateFramesCarryYearSince2000OneBasedMonthAndTime() {
        Date date = new GregorianCalendar(2026, 2, 2, 5, 6, 7).getTime(); // 2026-03-02 05:06:07
        // In the payload, 1A is 26 (2026 minus 2000) and 03 is March, even though the `Calendar`
        // month is 2; then come day, hour, minute and second. The two frames differ only in
        // command byte, A1 against A3, and their checksums differ by the same 2.
        assertEquals("AAAAA100061A03020506072C55", CommonUtil.bytesToHexString(protocol.timeCalibration(date)));
        assertEquals("AAAAA300061A03020506072E55", CommonUtil.bytesToHexString(protocol.getHourData(date)));
    }

    @Test
    public void commandFramesAreExact() {
        assertEquals("AAAAA2000101F855", CommonUtil.bytesToHexString(protocol.getTemperatureUnit()));
        // `changeTemperatureUnit(1)` shares command 0xA2 with the unit query; its payload 02 01
        // carries unit 1, which is ℉.
        assertEquals("AAAAA200020201FB55", CommonUtil.bytesToHexString(protocol.changeTemperatureUnit(1)));
        assertEquals("AAAAA400020000FA55", CommonUtil.bytesToHexString(protocol.getVersionInfo()));
        assertEquals("AAAAA500020000FB55", CommonUtil.bytesToHexString(protocol.restoreFactorySetting()));
    }
}
