/*
 * Pins the meter framing rules through MeterUtil. frame builds a reply with its checksum, which
 * verifyPackets must accept only when both the sum and the command match. parseBpResult and
 * parseDate must rebuild date and values from fixed byte positions. formatPressure and
 * isMorningTime are checked on their boundary values, the latter against start and end times saved
 * in PrefsStore.
 */
package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.data.PressureUnit;
import app.date.PrefsStore;
import app.error.AppException;
import app.error.MessageException;
import app.records.MeasurementRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The frame, unit and morning rules the meter jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeterUtilTest {

    /**
     * Appends the checksum, so hand-written replies pass the sum check unless a case breaks them
     * on purpose.
     */
    static int[] frame(int... bytes) {
        return MeterUtil.appendChecksum(bytes);
    }

    @Test
    public void requestFrameEndsWithByteSum() {
        // 0x51 + 0x22 + 0xA3 = 0x116, one byte kept
        assertEquals(0x16, MeterUtil.appendChecksum(new int[]{0x51, 0x22, 0, 0, 0, 0, 0xA3})[7]);
    }

    @Test
    public void replyCheckRefusesBadSumAndWrongCommand() {
        int[] reply = frame(0x51, 0x25, 1, 2, 3, 4, 0xA5);
        // A matching command and sum must raise nothing.
        MeterUtil.verifyPackets(new ArrayList<>(Arrays.asList(reply)), new ArrayList<>(Arrays.asList(0x25)));

        int[] badSum = reply.clone();
        // A checksum off by one must fail as AppException, while a correct frame checked against
        // the wrong command fails as MessageException.
        badSum[7]++;
        assertThrows(AppException.class, () -> MeterUtil.verifyPackets(
                new ArrayList<>(Arrays.asList(badSum)), new ArrayList<>(Arrays.asList(0x25))));
        assertThrows(MessageException.class, () -> MeterUtil.verifyPackets(
                new ArrayList<>(Arrays.asList(reply)), new ArrayList<>(Arrays.asList(0x26))));
    }

    @Test
    public void pressureInMmHgAndKpa() {
        assertEquals("120", MeterUtil.formatPressure(120, PressureUnit.mmHg));
        // 121 / 7.5 = 16.13, cut to one decimal
        assertEquals("16.1", MeterUtil.formatPressure(121, PressureUnit.Kpa));
    }

    @Test
    public void morningWindowTakesItsEndNotItsStart() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsStore.save(context, "MORNING_TIME_START", "06:00");
        PrefsStore.save(context, "MORNING_TIME_END", "09:00");
        Calendar c = Calendar.getInstance();
        // Zeroed seconds and milliseconds put each probe exactly on the minute, so the 9 o'clock
        // probe sits exactly on the window end.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 0);
        // 6 o'clock is outside, 9 inside and 12 outside, so the start is excluded and the end
        // included.
        assertFalse(MeterUtil.isMorningTime(context, c.getTimeInMillis()));
        c.set(Calendar.HOUR_OF_DAY, 9);
        assertTrue(MeterUtil.isMorningTime(context, c.getTimeInMillis()));
        c.set(Calendar.HOUR_OF_DAY, 12);
        assertFalse(MeterUtil.isMorningTime(context, c.getTimeInMillis()));
    }

    @Test
    public void bloodPressureReplyParsesDateAndValues() {
        // 2024-03-15 08:30: day 15 and month bits in byte 2, year 24 in byte 3, minute, hour
        int[] dateFrame = frame(0x51, 0x25, (3 << 5) | 15, 24 << 1, 30, 8, 0xA5);
        int[] valueFrame = frame(0x51, 0x26, 128, 95, 82, 71, 0xA5);
        // The values frame puts systolic at index 2 and diastolic and pulse at 4 and 5; the 95 at
        // index 3 is not among the checked values.
        MeasurementRecord record = MeterUtil.parseBpResult(1, dateFrame, valueFrame);

        Calendar c = Calendar.getInstance();
        c.setTime(record.date);
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals(128, record.systolic);
        assertEquals(82, record.diastolic);
        assertEquals(71, record.pulse);
    }

    @Test
    public void dateOf84FrameKeepsTheWholeYear() {
        // 2024-03-15 08:30: day and month bits in byte 4, year 24 in byte 5, minute, hour
        Calendar c = Calendar.getInstance();
        // Same bit layout as the 0x25 frame, two bytes later at indices 4 and 5.
        c.setTime(MeterUtil.parseDate(new int[]{0x51, 0x84, 0, 0, (3 << 5) | 15, 24 << 1, 30, 8, 0xA5, 0}));
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(15, c.get(Calendar.DAY_OF_MONTH));
    }
}
