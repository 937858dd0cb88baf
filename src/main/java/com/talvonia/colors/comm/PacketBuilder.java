/*
 * Serializes app-side entities into the byte frames the device expects. Each framed builder writes
 * a start flag, a command code, two length bytes from AsciiEncoder.encodeLength, a payload and an
 * end flag. The encoded length counts from index 4 up to just before the end flag. Percent values
 * pass through brightnessToByte, hours through AsciiEncoder.packTime, and colors are split into
 * red, green and blue bytes with android.graphics.Color. randomBytes supplies filler and one-byte
 * masking keys that avoid the flag values.
 */
package com.talvonia.colors.comm;

import android.graphics.Color;

import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.DailyEventEntity;
import com.talvonia.colors.entity.DotColorEntity;
import com.talvonia.colors.entity.FavoritePatternDTO;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.state.PatternStore;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class PacketBuilder {

    /**
     * Needs at least three bytes. The masked shift keeps bits 3 to 7 of byte 0 and ANDs them with
     * byte 1. Byte 2 supplies the upper bits, of which only its low three survive the byte cast.
     * Example: 0x48, 0x0F, 0x01 give 9 & 15 = 9, plus 1 << 5 = 32, so 41.
     */
    public static byte serialOf(byte[] packet) {
        int head = packet[0] >> 3 & 0x1f;
        int middle = packet[1];
        int tail = packet[2];
        return (byte) ((head & middle) | (tail << 5));
    }

    /**
     * Ten bytes: three random ones, then two-digit year, month counted from 1, day of month,
     * weekday, 24-hour hour, minute and second, with no flags or length bytes.
     */
    public static byte[] buildTimePacket() {
        byte[] buffer = randomBytes(8 + 2);
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = 1 + calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7. This remaps to Monday 1 through Sunday 7,
        // so Monday's 2 becomes 1 and Sunday's 1 becomes 7.
        if (dayOfWeek == Calendar.SUNDAY) {
            dayOfWeek = 7;
        } else {
            dayOfWeek -= 1;
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        buffer[3] = (byte) (year % 100);
        buffer[4] = (byte) month;
        buffer[5] = (byte) (day & 0xff);
        buffer[6] = (byte) (dayOfWeek);
        buffer[7] = (byte) hour;
        buffer[8] = (byte) (minute & 0xff);
        buffer[9] = (byte) (second & 0xff);
        return buffer;
    }

    /**
     * The frame is the payload length plus five. A 3-byte payload sits at indices 4 to 6 with the
     * end flag at 7. Null data gives a five-byte frame with both length bytes zero.
     */
    public static byte[] buildFrame(byte cmd, byte[] data) {
        int cmd_offset = 1;
        int length_offset = 2;
        int data_offset = length_offset + 2;
        int frame_len = data_offset + (null != data ? data.length : 0) + 1;
        byte[] frame = new byte[frame_len];
        byte high = 0x00;
        byte low = 0x00;
        if (null != data) {
            final byte[] lengthBytes = AsciiEncoder.encodeLength(data.length);
            low = lengthBytes[0];
            high = lengthBytes[1];
            System.arraycopy(data, 0, frame, data_offset, data.length);
        }

        frame[0] = DeviceCommand.START_FLAG.getCode();
        frame[cmd_offset] = cmd;
        frame[length_offset] = low;
        frame[length_offset + 1] = high;
        frame[frame_len - 1] = DeviceCommand.END_FLAG.getCode();
        return frame;
    }

    /**
     * Bumps by one any byte whose unsigned value equals the start or end flag code, so random
     * content avoids the delimiter values.
     */
    public static byte[] randomBytes(final int count) {
        byte[] bytes = new byte[count];
        Random random = new Random();
        random.nextBytes(bytes);
        for (int i = 0; i < bytes.length; ++i) {
            if ((bytes[i] & 0x00ff) == DeviceCommand.START_FLAG.getCode() || (bytes[i] & 0x00ff) == DeviceCommand.END_FLAG.getCode()) {
                ++bytes[i];
            }
        }
        return bytes;
    }

    /**
     * The frame is 15 bytes: event id 4, effect id 5, start month and day 6 and 7, end month and
     * day 8 and 9, start hour and minute 10 and 11, end hour and minute 12 and 13, end flag 14.
     * The length bytes encode 10.
     */
    public static byte[] buildCalendarEvent(DeviceCommand command, CalendarEventEntity calendarEventEntity) {
        int cmd_offset = 1;
        int length_offset = 2;
        int event_id_offset = length_offset + 2;
        int effect_id_offset = event_id_offset + 1;
        int start_month_offset = effect_id_offset + 1;
        int start_day_offset = start_month_offset + 1;
        // Skipping three past start_day_offset leaves indices 8 and 9, written below as
        // start_month_offset + 2 and start_day_offset + 2, for the end date.
        int time1h_offset = start_day_offset + 3;
        int time1m_offset = time1h_offset + 1;
        int time2h_offset = time1m_offset + 1;
        int time2m_offset = time2h_offset + 1;
        int sum = time2m_offset + 1;
        byte[] event = new byte[sum + 1];
        byte[] lengthBytes = AsciiEncoder.encodeLength(sum - 4);
        event[0] = DeviceCommand.START_FLAG.getCode();
        event[event.length - 1] = DeviceCommand.END_FLAG.getCode();
        event[cmd_offset] = command.getCode();
        event[length_offset] = lengthBytes[0];
        event[length_offset + 1] = lengthBytes[1];
        event[event_id_offset] = (byte) (calendarEventEntity.getEventId() & 0xff);
        event[effect_id_offset] = (byte) (calendarEventEntity.getEffectId() & 0xff);
        // Month and day go out as the entity value plus one, so an entity month of 0 is sent as 1.
        event[start_month_offset] = (byte) ((calendarEventEntity.getStartDay().getMonth() + 1) & 0xff);
        event[start_day_offset] = (byte) ((calendarEventEntity.getStartDay().getDay() + 1) & 0xff);

        // Without an end day the start day is sent again
        if (null != calendarEventEntity.getOffDay()) {
            event[start_month_offset + 2] = (byte) ((calendarEventEntity.getOffDay().getMonth() + 1) & 0xff);
            event[start_day_offset + 2] = (byte) ((calendarEventEntity.getOffDay().getDay() + 1) & 0xff);
        } else {
            event[start_month_offset + 2] = event[start_month_offset];
            event[start_day_offset + 2] = event[start_day_offset];
        }

        event[time1h_offset] = (byte) (AsciiEncoder.packTime(calendarEventEntity.getStartTime().getHour(), calendarEventEntity.getStartTime().getAmOrPm()) & 0xff);
        event[time1m_offset] = (byte) (calendarEventEntity.getStartTime().getMinute() & 0xff);
        event[time2h_offset] = (byte) (AsciiEncoder.packTime(calendarEventEntity.getOffTime().getHour(), calendarEventEntity.getOffTime().getAmOrPm()) & 0xff);
        event[time2m_offset] = (byte) (calendarEventEntity.getOffTime().getMinute() & 0xff);
        return event;
    }

    /**
     * A 13-byte frame. Indices 4 to 11 hold schedule id, on flag as 1 or 0, pattern id,
     * repetition, start hour and minute, and off hour and minute. The end flag is at 12 and the
     * length bytes encode 8.
     */
    public static byte[] buildDailyScheduleFrame(DailyEventEntity dailyEventEntity) {
        int sum = 3 * 4;
        byte[] data = new byte[sum + 1];
        byte[] lengthBytes = AsciiEncoder.encodeLength(sum - 4);
        data[0] = DeviceCommand.START_FLAG.getCode();
        data[data.length - 1] = DeviceCommand.END_FLAG.getCode();
        data[1] = DeviceCommand.CMD_UPDATE_DAILY_SCHEDULE.getCode();
        data[2] = lengthBytes[0];
        data[3] = lengthBytes[1];
        data[4] = (byte) (dailyEventEntity.getScheduleId() & 0xff);
        data[5] = (byte) (dailyEventEntity.isOn() ? 1 : 0 & 0xff);
        data[6] = (byte) (dailyEventEntity.getPattern().getId() & 0xff);
        data[7] = (byte) (dailyEventEntity.getRepetition() & 0xff);
        data[8] = (byte) (AsciiEncoder.packTime(dailyEventEntity.getStartTime().getHour(), dailyEventEntity.getStartTime().getAmOrPm()) & 0xff);
        data[9] = (byte) (dailyEventEntity.getStartTime().getMinute() & 0xff);
        data[10] = (byte) (AsciiEncoder.packTime(dailyEventEntity.getOffTime().getHour(), dailyEventEntity.getOffTime().getAmOrPm()) & 0xff);
        data[11] = (byte) (dailyEventEntity.getOffTime().getMinute() & 0xff);
        return data;
    }

    /**
     * A 36-byte frame: feature 4, speed 5, brightness 6, seven dot counts at 7 to 13, seven RGB
     * triples at 14 to 34, end flag 35. The length bytes encode 31.
     */
    public static byte[] buildCustomPatternFrame(FavoritePatternDTO favoritePatternDTO) {
        int cmd_offset = 1;
        int length_offset = 2;
        int feature_offset = length_offset + 2;
        int speed_offset = feature_offset + 1;
        int brightness_offset = speed_offset + 1;
        int dot_count_offset = brightness_offset + 1;
        int dot_colors_offset = dot_count_offset + 7;

        int dot_slot_count = 7;
        int sum = dot_colors_offset + 3 * dot_slot_count + 1;
        byte[] pattern_bytes = new byte[sum];
        byte[] lengthBytes = AsciiEncoder.encodeLength(sum - 5);
        pattern_bytes[0] = DeviceCommand.START_FLAG.getCode();
        pattern_bytes[pattern_bytes.length - 1] = DeviceCommand.END_FLAG.getCode();
        pattern_bytes[cmd_offset] = DeviceCommand.CMD_CHECK_CUSTOM_PATTERN.getCode();
        pattern_bytes[length_offset] = lengthBytes[0];
        pattern_bytes[length_offset + 1] = lengthBytes[1];
        pattern_bytes[feature_offset] = (byte) (favoritePatternDTO.getFeature() & 0xff);
        pattern_bytes[speed_offset] = brightnessToByte(favoritePatternDTO.getSpeed());
        pattern_bytes[brightness_offset] = brightnessToByte(favoritePatternDTO.getBrightness());

        List<DotColorEntity> dotColorEntityList = favoritePatternDTO.getDotColorEntities();

        // Writes one dot count and RGB triple per entry. At most seven fit: an eighth would put
        // its count on the first red byte and its red over the end flag, then run past the array.
        // With fewer entries, the unused slots stay zero.
        for (int i = 0; i < dotColorEntityList.size(); ++i) {
            int color_offset = dot_colors_offset + i * 3;
            DotColorEntity dotColorEntity = dotColorEntityList.get(i);
            pattern_bytes[dot_count_offset + i] = (byte) dotColorEntity.getDotCount();
            int color = dotColorEntity.getColor();
            pattern_bytes[color_offset] = (byte) Color.red(color);
            pattern_bytes[color_offset + 1] = (byte) Color.green(color);
            pattern_bytes[color_offset + 2] = (byte) Color.blue(color);
        }
        return pattern_bytes;
    }

    /**
     * Scales a 0 to 100 percent to 0 to 255 by integer division: 50 gives 127, and 100 gives 255,
     * stored as byte -1. A zero result becomes 1, so 0 percent is sent as 1.
     */
    public static byte brightnessToByte(final int value) {
        int level = 255 * value / 100;
        byte retVal = (byte) (level & 0xff);
        if (0 == retVal) {
            retVal = 1;
        }
        return retVal;
    }

    /**
     * Returns null for a null entity. Otherwise builds 63 bytes: id 4, name 5 to 29, category 30,
     * speed 31, brightness 32, effect 33, dot counts 34 to 40, RGB triples 41 to 61, end flag 62.
     * The length bytes encode 58, and edit selects update over create.
     */
    public static byte[] buildPatternFrame(PatternItemEntity patternItemEntity, boolean edit) {
        if (null == patternItemEntity) {
            return null;
        }

        int cmd_code_offset = 1;
        int length_offset = 2;
        int pattern_id_offset = length_offset + 2;
        int pattern_name_offset = pattern_id_offset + 1;
        int pattern_category_offset = pattern_name_offset + 25;
        int pattern_speed_offset = pattern_category_offset + 1;
        int brightness_offset = pattern_speed_offset + 1;
        int effect_offset = brightness_offset + 1;
        int dot_count_offset = effect_offset + 1;
        int dot_color_offset = dot_count_offset + 7;

        int sum = 3 * 7 + 1 + dot_color_offset;
        byte[] pattern_bytes = new byte[sum];
        byte[] lengthBytes = AsciiEncoder.encodeLength(sum - 5);
        pattern_bytes[0] = DeviceCommand.START_FLAG.getCode();
        pattern_bytes[pattern_bytes.length - 1] = DeviceCommand.END_FLAG.getCode();
        pattern_bytes[cmd_code_offset] = edit ? DeviceCommand.CMD_UPDATE_PATTERN.getCode() : DeviceCommand.CMD_CREATE_PATTERN.getCode();
        pattern_bytes[length_offset] = lengthBytes[0];
        pattern_bytes[length_offset + 1] = lengthBytes[1];
        pattern_bytes[pattern_id_offset] = (byte) (patternItemEntity.getId() & 0xff);
        byte[] nameBytes = AsciiEncoder.encode(patternItemEntity.getName());
        int validLen = nameBytes.length;
        // The name field is fixed at 25 bytes, padded with 0xFF
        for (int j = 0; j < 25; ++j) {
            if (j < validLen) {
                pattern_bytes[pattern_name_offset + j] = nameBytes[j];
            } else {
                pattern_bytes[pattern_name_offset + j] = (byte) 0xFF;
            }
        }
        pattern_bytes[pattern_category_offset] = (byte) (patternItemEntity.getCategory() & 0xff);
        pattern_bytes[pattern_speed_offset] = brightnessToByte(patternItemEntity.getSpeed());
        pattern_bytes[brightness_offset] = brightnessToByte(patternItemEntity.getBrightness());
        pattern_bytes[effect_offset] = (byte) (patternItemEntity.getEffectMode() & 0xff);

        List<DotColorEntity> dotColorEntityList = patternItemEntity.getDotColorEntities();

        // Dot data is written only for a custom-category pattern whose list has exactly seven
        // entries. Any other case gets all 28 dot bytes set to 0xFF.
        if (PatternStore.PatternType.CUSTOM.getValue() == patternItemEntity.getCategory() && null != dotColorEntityList && dotColorEntityList.size() == 7) {
            for (int i = 0; i < 7; ++i) {
                int color_offset = dot_color_offset + i * 3;
                DotColorEntity dotColorEntity = dotColorEntityList.get(i);
                int color = dotColorEntity.getColor();
                pattern_bytes[dot_count_offset + i] = (byte) (dotColorEntity.getDotCount());
                pattern_bytes[color_offset] = (byte) Color.red(color);
                pattern_bytes[color_offset + 1] = (byte) Color.green(color);
                pattern_bytes[color_offset + 2] = (byte) Color.blue(color);
            }
        } else {
            for (int i = 0; i < 7; ++i) {
                int color_offset = dot_color_offset + i * 3;
                pattern_bytes[dot_count_offset + i] = (byte) (0xff);
                pattern_bytes[color_offset] = (byte) 0xff;
                pattern_bytes[color_offset + 1] = (byte) 0xff;
                pattern_bytes[color_offset + 2] = (byte) 0xff;
            }
        }
        return pattern_bytes;
    }

    /**
     * Yields 32 hex characters: a random UUID with its four hyphens removed.
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Layout: start, command, two length bytes, SSID length, SSID key, masked SSID, password
     * length, password key, masked password, server length, plain server bytes, end. The ten fixed
     * bytes give the sumLen + 10 size. Example: SSID "ab" with empty password and server gives 12
     * bytes: key 5, SSID 6 and 7, password length 8, its key 9, server length 10, end 11.
     */
    public static byte[] buildNetworkConfigFrame(final String ssid, final String password, final String server) {
        final byte[] secrets = randomBytes(2);
        int ssid_len = 0;
        byte[] ssidBytes = null;
        // Lengths are UTF-8 byte counts, each sent in one byte. A value that
        // InputChecker.isNotEmpty rejects is sent as length 0 with no bytes.
        if (InputChecker.isNotEmpty(ssid)) {
            ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
            ssid_len = ssidBytes.length;
        }

        int server_len = 0;
        byte[] serverBytes = null;
        if (InputChecker.isNotEmpty(server)) {
            serverBytes = server.getBytes(StandardCharsets.UTF_8);
            server_len = serverBytes.length;
        }

        int passwordLen = 0;
        byte[] passwordBytes = null;
        if (InputChecker.isNotEmpty(password)) {
            passwordBytes = password.getBytes(StandardCharsets.UTF_8);
            passwordLen = passwordBytes.length;
        }

        int sumLen = ssid_len + passwordLen + server_len;

        int cmd_code_offset = 1;
        int length_offset = 2;
        int ssid_len_offset = length_offset + 2;
        int ssid_value_offset = ssid_len_offset + 1;
        // The extra one skips the SSID key byte, which is also why the SSID is copied to
        // ssid_value_offset + 1.
        int password_len_offset = ssid_value_offset + ssid_len + 1;
        int password_value_offset = password_len_offset + 1;
        int server_len_offset = password_value_offset + 1 + passwordLen;

        byte[] packet = new byte[sumLen + 10];
        byte[] lengthBytes = AsciiEncoder.encodeLength(sumLen + 10 - 5);
        packet[0] = DeviceCommand.START_FLAG.getCode();
        packet[packet.length - 1] = DeviceCommand.END_FLAG.getCode();
        packet[cmd_code_offset] = DeviceCommand.CMD_AP_NETWORK_CONFIG.getCode();
        packet[length_offset] = lengthBytes[0];
        packet[length_offset + 1] = lengthBytes[1];
        packet[ssid_len_offset] = (byte) (ssid_len & 0xff);
        packet[ssid_value_offset] = secrets[0];

        // SSID and password are XOR-masked with a one-byte key sent just before them
        if (ssid_len > 0) {
            for (int i = 0; i < ssidBytes.length; ++i) {
                int value = ssidBytes[i];
                ssidBytes[i] = (byte) (value ^ packet[ssid_value_offset]);
            }
            System.arraycopy(ssidBytes, 0, packet, ssid_value_offset + 1, ssid_len);
        }

        packet[password_len_offset] = (byte) (passwordLen & 0xff);
        packet[password_len_offset + 1] = secrets[1];
        if (passwordLen > 0) {
            for (int i = 0; i < passwordBytes.length; ++i) {
                int value = passwordBytes[i];
                passwordBytes[i] = (byte) (value ^ packet[password_len_offset + 1]);
            }
            System.arraycopy(passwordBytes, 0, packet, password_len_offset + 2, passwordLen);
        }

        packet[server_len_offset] = ((byte) (server_len & 0xff));
        if (server_len > 0) {
            System.arraycopy(serverBytes, 0, packet, server_len_offset + 1, server_len);
        }

        return packet;
    }

    /**
     * Inverts brightnessToByte for an unsigned 0 to 255 input: 255 gives 100 and 127 gives 49, so
     * 50 percent round-trips to 49. A signed byte such as -1 yields 0, so pass the value masked
     * with 0xff.
     */
    public static int byteToBrightness(int brightness) {
        return (100 * (brightness) / 255) & 0xff;
    }
}
