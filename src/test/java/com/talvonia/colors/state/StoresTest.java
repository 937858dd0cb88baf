/*
 * Exercises three static stores that parse raw device replies: device status frames, pattern
 * records and calendar and daily schedule records. Each test builds byte arrays by hand and checks
 * the parsed getters, along with the stores' limits and id allocation. The stores keep state
 * between calls, so each test starts from a reset.
 */
package com.talvonia.colors.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.PatternItemEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * The stores are static, so without this reset one test's parsed data and listeners would leak
     * into the next.
     */
    @Before
    public void reset() {
        DeviceSettings.reset();
        PatternStore.clearAll();
        ScheduleStore.reset();
    }

    /**
     * Builds a status frame: 0x5A, an unset byte, power, name length, the name, then IC model 2,
     * RGB order 3, a two-byte big-endian count, speed 40 and a closing 0xA5. For example, "Porch"
     * with count 300 gives 15 bytes: the name in bytes 4 to 8, 0x01 and 0x2C in bytes 11 and 12,
     * and 0xA5 in byte 14.
     */
    private static byte[] status(int power, String name, int count) {
        byte[] frame = new byte[name.length() + 10];
        frame[0] = 0x5A;
        frame[2] = (byte) power;
        frame[3] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, frame, 4, name.length());
        int at = 4 + name.length();
        frame[at] = 2;
        frame[at + 1] = 3;
        frame[at + 2] = (byte) (count >> 8);
        frame[at + 3] = (byte) count;
        frame[at + 4] = 40;
        frame[frame.length - 1] = (byte) 0xA5;
        return frame;
    }

    @Test
    public void everyListenerHearsAStatusEvenWhenListenersAreAddedMeanwhile() throws Exception {
        AtomicInteger heard = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            DeviceSettings.addListener(() -> {
                heard.incrementAndGet();
                DeviceSettings.addListener(() -> { });
            });
        }
        DeviceSettings.parseStatus(status(1, "Porch", 300));
        // Polls for up to 100 × 20 ms, which is 2 seconds, because notification may happen after
        // parseStatus returns.
        for (int i = 0; i < 100 && heard.get() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, heard.get());
    }

    @Test
    public void statusReplySetsTheDeviceAndBadOrEmptyPartsKeepWhatWasThere() {
        DeviceSettings.parseStatus(status(1, "Porch", 300));
        assertTrue(DeviceSettings.isPowerOn());
        assertEquals("Porch", DeviceSettings.getName());
        assertEquals(2, DeviceSettings.getIcModel());
        assertEquals(3, DeviceSettings.getRgbOrder());
        assertEquals(300, DeviceSettings.getCount());
        assertEquals(40, DeviceSettings.getSpeed());

        // An empty name keeps "Porch", while a count of 0 is expected to read back as 1.
        DeviceSettings.parseStatus(status(0, "", 0));
        assertFalse(DeviceSettings.isPowerOn());
        assertEquals("Porch", DeviceSettings.getName());
        assertEquals(1, DeviceSettings.getCount());

        // The 12 bytes hold the header, the declared 7-letter name "Kitchen" and a closing 0xA5 in
        // place of the IC model, with none of the fields after the name. The whole frame must be
        // ignored, so the name stays "Porch".
        byte[] cut = Arrays.copyOf(status(1, "Kitchen", 50), 12);
        cut[11] = (byte) 0xA5;
        DeviceSettings.parseStatus(cut);
        assertEquals("Porch", DeviceSettings.getName());
    }

    @Test
    public void patternRecordsParseWithColoursAndTheStoreKeepsItsLimits() {
        // The record holds the id in byte 1, name bytes from 2 to 26 (0xFF-filled after 'b'), then
        // bytes 27 to 30. After those come seven dot counts from byte 31 and seven RGB triples
        // from byte 38. Dot 6's red is therefore at 38 + 3 × 6 = 56.
        byte[] record = new byte[60];
        Arrays.fill(record, 2, 27, (byte) 0xFF);
        record[1] = 5;
        record[2] = 'b';
        record[27] = 2;
        record[28] = 3;
        record[29] = (byte) 255;
        record[30] = (byte) 255;
        record[31 + 6] = 9;
        record[38 + 18] = (byte) 200;
        PatternStore.parsePattern(record, 1);
        PatternItemEntity custom = PatternStore.findPatternById(5);
        assertEquals("b", custom.getName().trim().replace("\0", ""));
        assertEquals(3, custom.getEffectMode());
        // Speed bytes of 255 and 255 are expected to come out as 100.
        assertEquals(100, custom.getSpeed());
        assertEquals(9, custom.getDotColorEntities().get(6).getDotCount());
        assertEquals(Color.rgb(200, 0, 0), custom.getDotColorEntities().get(6).getColor());

        // While it is the only stored pattern it cannot be deleted; adding a second pattern of
        // category 2 makes it deletable.
        assertFalse(PatternStore.canDeleteCustom(custom));
        PatternItemEntity another = new PatternItemEntity();
        another.setId(1);
        another.setName("A");
        another.setCategory(2);
        PatternStore.addPattern(another);
        assertTrue(PatternStore.canDeleteCustom(custom));
        // With ids 5 and 1 taken, the lowest free id is 2.
        assertEquals(2, PatternStore.findFreeId());
        // Id 1 was added after id 5 but sits at index 0, so positions do not follow the order of
        // insertion.
        assertEquals(1, PatternStore.getPatternAt(0).getId());
        // This loop fills ids 2 to 30 except 5, so together with 1 and 5 the store holds ids 1
        // through 30. The assertions show that 30 is full and that no free id remains.
        for (int i = 2; i <= 30; i++) {
            if (i != 5) {
                PatternItemEntity p = new PatternItemEntity();
                p.setId(i);
                p.setName("p" + i);
                PatternStore.addPattern(p);
            }
        }
        assertTrue(PatternStore.isFull());
        assertEquals(-1, PatternStore.findFreeId());
    }

    @Test
    public void calendarRecordsSkipEmptySlotsAndPatternUseCountsDailyEvents() {
        // A record whose id byte is 0xFF is treated as an empty slot and adds no event.
        ScheduleStore.parseCalendarEvent(new byte[]{0, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 1);
        assertFalse(ScheduleStore.hasCalendarEvents());
        // The month byte 1 reads back as month 0 and the off-day byte 28 as day 27, while minute
        // 30 is kept as is. Event id 1 is now taken, so the next free id is 2, and pattern 7
        // counts as used.
        ScheduleStore.parseCalendarEvent(new byte[]{0, 1, 7, 1, 1, 2, 28, 0, 30, 13, 5}, 1);
        CalendarEventEntity event = ScheduleStore.getCalendarEvents().get(0);
        assertEquals(0, event.getStartDay().getMonth());
        assertEquals(27, event.getOffDay().getDay());
        assertEquals(30, event.getStartTime().getMinute());
        assertEquals(2, ScheduleStore.findFreeEventId());
        assertTrue(ScheduleStore.isPatternIdUsed(7));

        // The daily record marks pattern 4 as used but not 8. With no patterns stored since the
        // reset, the daily pattern comes back null.
        ScheduleStore.parseDailyEvents(new byte[]{1, 9, 3, 6, 0, 18, 0, 0, 4, 0, 7, 0, 8, 0}, 0);
        assertTrue(ScheduleStore.isDailyOneEnabled());
        assertTrue(ScheduleStore.isPatternIdUsed(4));
        assertFalse(ScheduleStore.isPatternIdUsed(8));
        assertNull(ScheduleStore.getDailyOnePattern());
    }
}
