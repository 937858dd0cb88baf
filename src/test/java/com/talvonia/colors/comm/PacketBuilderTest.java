/*
 * Checks the byte layout of the frames PacketBuilder builds and AsciiEncoder's time packing, with
 * no device involved. Each frame is 0x5A, the command byte, the payload length as a low byte then
 * a high byte, the payload, and a closing 0xA5. Separate tests pin the payloads for patterns,
 * calendar events, daily schedules and network settings, where the SSID and password travel
 * XOR-masked with a key byte placed before each.
 */
package com.talvonia.colors.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.DailyEventEntity;
import com.talvonia.colors.entity.DotColorEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.entity.TimeEntity;
import com.talvonia.colors.view.schedule.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PacketBuilderTest {

    @Test
    public void framesCarryCommandLengthLowHighAndFlags() {
        byte[] data = new byte[300];
        // A 300-byte payload (0x12C) gives length bytes 0x2C then 0x01, and five framing bytes
        // make 305 in all.
        byte[] frame = PacketBuilder.buildFrame((byte) 0x12, data);
        assertEquals(305, frame.length);
        assertEquals(0x5A, frame[0] & 0xFF);
        assertEquals(0x12, frame[1]);
        assertEquals(300 & 0xFF, frame[2] & 0xFF);
        assertEquals(1, frame[3]);
        assertEquals(0xA5, frame[304] & 0xFF);
        // A null payload gives a five-byte frame with length 0.
        assertArrayEquals(new byte[]{0x5A, 0x02, 0, 0, (byte) 0xA5}, PacketBuilder.buildFrame((byte) 0x02, null));
    }

    @Test
    public void patternFramePadsTheNameAndSendsColoursOnlyForCustomPatterns() {
        PatternItemEntity pattern = new PatternItemEntity();
        pattern.setId(7);
        pattern.setName("Sunset");
        pattern.setCategory(1);
        pattern.setBrightness(100);
        // With the flag false the frame takes command 0x06, and with true it takes 0x05.
        byte[] preset = PacketBuilder.buildPatternFrame(pattern, false);
        assertEquals(0x06, preset[1]);
        assertEquals(58, preset[2]);
        // The pattern id is the first payload byte, with the name right after it.
        assertEquals(7, preset[4]);
        assertEquals("Sunset", new String(preset, 5, 6, StandardCharsets.US_ASCII));
        // Bytes after the six-character name are filled with 0xFF, read back as -1.
        assertEquals(-1, preset[11]);
        assertEquals(-1, preset[29]);
        // With category 1 this byte in the colour area stays 0xFF as well.
        assertEquals(-1, preset[2 + 4 + 26 + 4 + 3]);

        List<DotColorEntity> dots = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            DotColorEntity dot = new DotColorEntity();
            dot.setDotCount(i + 1);
            dot.setDotColor(Color.rgb(10 * i, 20, 30));
            dots.add(dot);
        }
        pattern.setCategory(2);
        pattern.setDotColorEntities(dots);
        byte[] custom = PacketBuilder.buildPatternFrame(pattern, true);
        assertEquals(0x05, custom[1]);
        // Dot counts start at offset 34, so offset 36 is the third dot's count, 3.
        assertEquals(3, custom[34 + 2]);
        // Colours start at offset 41 with three bytes per dot, so the seventh dot's red is 10 × 6
        // = 60 and its green, 20, follows.
        assertEquals(60, custom[41 + 6 * 3]);
        assertEquals(20, custom[41 + 6 * 3 + 1]);
    }

    @Test
    public void calendarEventFrameRepeatsTheStartDayWithoutAnOffDay() {
        CalendarEventEntity event = new CalendarEventEntity();
        event.setEventId(3);
        event.setEffectId(9);
        event.setStartDay(new CalendarDate(11, 30));
        event.setStartTime(new TimeEntity(0, 15));
        event.setOffTime(new TimeEntity(23, 45));
        byte[] frame = PacketBuilder.buildCalendarEvent(com.talvonia.colors.constant.DeviceCommand.CMD_CREATE_SCHEDULE, event);
        // With no off day set, the start day (month index 11, day index 30, sent as 12 and 31) is
        // repeated as the end day; the times go out as hour and minute.
        assertArrayEquals(new byte[]{0x5A, 0x07, 10, 0, 3, 9, 12, 31, 12, 31, 0, 15, 23, 45, (byte) 0xA5}, frame);
    }

    @Test
    public void dailyFrameSendsIdOnPatternRepetitionAndTimes() {
        DailyEventEntity daily = new DailyEventEntity();
        daily.setScheduleId(2);
        daily.setOn(true);
        PatternItemEntity pattern = new PatternItemEntity();
        pattern.setId(4);
        daily.setPattern(pattern);
        daily.setRepetition(5);
        daily.setStartTime(new TimeEntity(12, 0));
        daily.setOffTime(new TimeEntity(6, 30));
        // The payload is id 2, on 1, pattern 4, repetition 5, then 12:00 and 6:30; an off time
        // before the start is sent unchanged.
        assertArrayEquals(new byte[]{0x5A, 0x09, 8, 0, 2, 1, 4, 5, 12, 0, 6, 30, (byte) 0xA5},
                PacketBuilder.buildDailyScheduleFrame(daily));
    }

    @Test
    public void networkFrameMasksSsidAndPasswordWithTheByteBeforeThem() {
        byte[] frame = PacketBuilder.buildNetworkConfigFrame("Home", "secret1", "tok");
        assertEquals(0x1A, frame[1]);
        // The three strings take 4 + 7 + 3 bytes; the other five are the length and key bytes for
        // SSID and password plus the token's length byte.
        assertEquals(4 + 7 + 3 + 5, frame[2]);
        assertEquals(4, frame[4]);
        // Each masked string is preceded by its key byte, and XOR with it restores the text.
        byte ssidKey = frame[5];
        StringBuilder ssid = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            ssid.append((char) (frame[6 + i] ^ ssidKey));
        }
        assertEquals("Home", ssid.toString());
        int passwordAt = 6 + 4;
        assertEquals(7, frame[passwordAt]);
        byte passwordKey = frame[passwordAt + 1];
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            password.append((char) (frame[passwordAt + 2 + i] ^ passwordKey));
        }
        assertEquals("secret1", password.toString());
        assertEquals(3, frame[passwordAt + 2 + 7]);
        // The token follows its length byte in plain UTF-8, with no mask.
        assertEquals("tok", new String(frame, passwordAt + 3 + 7, 3, StandardCharsets.UTF_8));
    }

    @Test
    public void packTimeUndoesTheTwelveHourIndexForEveryHour() {
        for (int hour = 0; hour < 24; hour++) {
            TimeEntity time = new TimeEntity(hour, 0);
            // TimeEntity splits each 24-hour value into a 12-hour index and AM or PM, and packTime
            // must rebuild the same hour for all 24.
            assertEquals(hour, AsciiEncoder.packTime(time.getHour(), time.getAmOrPm()));
        }
    }
}
