/*
 * In a zone five hours west of UTC, accepting the default period writes the owner's night hours to
 * the Bubble, converted to UTC minutes of the day.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;

import com.cyrara.app.main.MainActivity;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class NightScheduleTest extends ConfigRun {
    @Test
    public void theOwnersNightHoursAreWrittenInUtcWestOfGreenwich() throws Exception {
        // Both the JDK and Joda-Time default zones are set, so code reading either one sees UTC−5.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(-5));
        openConfig();
        bubble.phoneSlot = 1;
        Host.runUntil(() -> Host.current() instanceof DefaultPeriodScreen, 60);
        Host.click("Suivant");
        Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
        // The night, 23:00 to 07:00 here, is 04:00 to 12:00 in UTC: day 240..719, night, day.
        String expected = BubbleDevice.hex(periods(0, 0, 239, 1, 240, 719, 0, 720, 1439));
        // substring(6) skips the first three bytes of the write, which are also its key in config.
        assertEquals(expected, BubbleDevice.hex(bubble.config.get("080000")).substring(6, 6 + expected.length()));
    }

    /** The schedule slots as the bubble keeps them: period(3) start(11) end(11) 0(7) bits, LSB first. */
    private static byte[] periods(int... values) {
        // Each triple packs into 4 bytes, and any leftover value beyond a multiple of 3 is
        // ignored.
        byte[] out = new byte[values.length / 3 * 4];
        for (int i = 0; i < values.length / 3; i++) {
            // For (0, 0, 239): 239 << 7 = 0x7780. For (1, 240, 719): 0x20000000 | 0x03C00000 |
            // 0x16780 = 0x23C16780.
            int v = values[3 * i] << 29 | values[3 * i + 1] << 18 | values[3 * i + 2] << 7;
            // Bytes are stored least significant first, so 0x23C16780 becomes 80 67 C1 23.
            for (int b = 0; b < 4; b++)
                out[4 * i + b] = (byte) (v >> (8 * b));
        }
        return out;
    }
}
