/*
 * Holds the device's schedules in one lazily created instance: a list of calendar events and two
 * fixed daily events with schedule ids 1 and 2. The parse methods fill these from byte records,
 * and the set methods copy values into the existing daily objects. restoreDailyEventPatterns turns
 * the stored pattern ids into pattern objects taken from PatternStore. setDailyOneEnabled and
 * setDailyTwoEnabled call the single listener at once, on the caller's thread.
 */
package com.talvonia.colors.state;

import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.DailyEventEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.entity.TimeEntity;
import com.talvonia.colors.view.schedule.CalendarDate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains all information about the schedules
 */
public class ScheduleStore {

    /**
     * Kept in insertion order; nothing here rejects two events with the same id.
     */
    private List<CalendarEventEntity> calendarEvents;
    private DailyEventEntity dailyEventOne;
    private DailyEventEntity dailyEventTwo;

    /**
     * Marked volatile so that the double-checked creation in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile ScheduleStore instance;
    /**
     * Only one listener is kept; setListener replaces any earlier one, and null turns notification
     * off.
     */
    private ScheduleListener listener;

    public interface ScheduleListener {
        void onDailyEventChanged(final DailyEventEntity entity);
    }

    /**
     * Must run after the patterns are loaded, because an id with no match in PatternStore leaves
     * that daily event's pattern null.
     */
    public static void restoreDailyEventPatterns() {
        // in order to get the pattern object (and not only the pattern id) we have to restore the pattern
        getInstance().dailyEventOne.setPattern(PatternStore.findPatternById(getInstance().dailyEventOne.getPatternId()));
        getInstance().dailyEventTwo.setPattern(PatternStore.findPatternById(getInstance().dailyEventTwo.getPatternId()));
    }

    /**
     * Removes only the first event with the given id.
     */
    public static void removeCalendarEvent(final int eventId) {
        if (!getInstance().calendarEvents.isEmpty()) {
            Iterator<CalendarEventEntity> iterator = getInstance().calendarEvents.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getEventId() == eventId) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public static void addCalendarEvent(final CalendarEventEntity calendarEventEntity) {
        getInstance().calendarEvents.add(calendarEventEntity);
    }

    /**
     * Copies each field into the held object instead of replacing it, so its schedule id stays 1
     * and any reference to it handed out earlier sees the new values.
     */
    public static void setDailyEventOne(final DailyEventEntity dailyEventOne) {
        getInstance().dailyEventOne.setOn(dailyEventOne.isOn());
        getInstance().dailyEventOne.setStartTime(dailyEventOne.getStartTime());
        getInstance().dailyEventOne.setOffTime(dailyEventOne.getOffTime());
        getInstance().dailyEventOne.setPatternId(dailyEventOne.getPatternId());
        getInstance().dailyEventOne.setPattern(dailyEventOne.getPattern());
        getInstance().dailyEventOne.setRepetition(dailyEventOne.getRepetition());
    }

    public static void setListener(final ScheduleListener l) {
        getInstance().listener = l;
    }

    /**
     * The listener runs synchronously and receives the held daily event itself.
     */
    public static void setDailyOneEnabled(boolean enabled) {
        getInstance().dailyEventOne.setOn(enabled);
        if (getInstance().listener != null) {
            getInstance().listener.onDailyEventChanged(getInstance().dailyEventOne);
        }
    }

    /**
     * Reads 14 bytes from counter, 7 per daily event: on flag (1 means on), pattern id,
     * repetition, two bytes for the start time and two for the off time. The second event starts
     * at counter+7.
     */
    public static void parseDailyEvents(final byte[] schedules, int counter) {
        getInstance().dailyEventOne.setOn((schedules[counter] & 0xFF) == 1);
        getInstance().dailyEventOne.setPatternId(schedules[counter + 1] & 0xFF);
        getInstance().dailyEventOne.setRepetition(schedules[counter + 2] & 0xFF);
        getInstance().dailyEventOne.setStartTime(new TimeEntity(schedules[counter + 3] & 0xFF, schedules[counter + 4] & 0xFF));
        getInstance().dailyEventOne.setOffTime(new TimeEntity(schedules[counter + 5] & 0xFF, schedules[counter + 6] & 0xFF));

        getInstance().dailyEventTwo.setOn((schedules[counter + 7] & 0xFF) == 1);
        getInstance().dailyEventTwo.setPatternId(schedules[counter + 8] & 0xFF);
        getInstance().dailyEventTwo.setRepetition(schedules[counter + 9] & 0xFF);
        getInstance().dailyEventTwo.setStartTime(new TimeEntity(schedules[counter + 10] & 0xFF, schedules[counter + 11] & 0xFF));
        getInstance().dailyEventTwo.setOffTime(new TimeEntity(schedules[counter + 12] & 0xFF, schedules[counter + 13] & 0xFF));
    }

    public static void clearCalendarEvents() {
        if (!getInstance().calendarEvents.isEmpty()) {
            getInstance().calendarEvents.clear();
        }
    }

    /**
     * Copies only the effect id, start time and off time, so the stored event's start and off days
     * stay unchanged; an id with no match changes nothing.
     */
    public static void updateCalendarEvent(final CalendarEventEntity entity) {
        final List<CalendarEventEntity> toProcess = getInstance().calendarEvents;
        for (CalendarEventEntity el : toProcess) {
            if (el.getEventId() == entity.getEventId()) {
                el.setEffectId(entity.getEffectId());
                el.setStartTime(entity.getStartTime());
                el.setOffTime(entity.getOffTime());
                break;
            }
        }
    }

    /**
     * Performs the same field-by-field copy as setDailyEventOne, so schedule id 2 is kept.
     */
    public static void setDailyEventTwo(final DailyEventEntity dailyEventTwo) {
        getInstance().dailyEventTwo.setOn(dailyEventTwo.isOn());
        getInstance().dailyEventTwo.setStartTime(dailyEventTwo.getStartTime());
        getInstance().dailyEventTwo.setOffTime(dailyEventTwo.getOffTime());
        getInstance().dailyEventTwo.setPatternId(dailyEventTwo.getPatternId());
        getInstance().dailyEventTwo.setPattern(dailyEventTwo.getPattern());
        getInstance().dailyEventTwo.setRepetition(dailyEventTwo.getRepetition());
    }

    public static void setDailyTwoEnabled(boolean enabled) {
        getInstance().dailyEventTwo.setOn(enabled);
        if (getInstance().listener != null) {
            getInstance().listener.onDailyEventChanged(getInstance().dailyEventTwo);
        }
    }

    /**
     * A record is 10 bytes: event id and effect id, then the start day and the off day as two
     * bytes each, then the start time and the off time as two bytes each.
     */
    public static void parseCalendarEvent(final byte[] schedules, int counter) {
        // Casting 0xFF to byte gives -1, which matches the signed value the array holds.
        if ((byte) 0xFF == schedules[counter]) { // empty calendar item
            return;
        }
        CalendarEventEntity entity = new CalendarEventEntity();
        entity.setEventId(schedules[counter] & 0xFF);
        entity.setEffectId(schedules[counter + 1] & 0xFF);
        // Each date byte is lowered by 1 before masking, so a device value of 1 becomes 0 and a
        // value of 0 wraps to 255.
        entity.setStartDay(new CalendarDate((schedules[counter + 2] - 1) & 0xFF, (schedules[counter + 3] - 1) & 0xFF));
        entity.setOffDay(new CalendarDate((schedules[counter + 4] - 1) & 0xFF, (schedules[counter + 5] - 1) & 0xFF));
        entity.setStartTime(new TimeEntity(schedules[counter + 6] & 0xFF, schedules[counter + 7] & 0xFF));
        entity.setOffTime(new TimeEntity(schedules[counter + 8] & 0xFF, schedules[counter + 9] & 0xFF));
        // Appended without checking for an existing event with the same id.
        getInstance().calendarEvents.add(entity);
    }

    /**
     * Checks whether a pattern id is referenced, either as a calendar event's effect id or as a
     * daily event's pattern id.
     */
    public static boolean isPatternIdUsed(final int id) {
        boolean result = false;
        if (!getInstance().calendarEvents.isEmpty()) {
            for (CalendarEventEntity event : getInstance().calendarEvents) {
                if (event.getEffectId() == id) {
                    result = true;
                    break;
                }
            }
        }
        // The single | evaluates both comparisons and gives the same truth value as ||, so the id
        // counts as in use if either daily event holds it.
        return result || (id == getInstance().dailyEventOne.getPatternId() | id == getInstance().dailyEventTwo.getPatternId());
    }

    /**
     * Unlike the set methods, reset replaces both daily objects, so references taken earlier no
     * longer track the store; the listener is left in place.
     */
    public static void reset() {
        if (getInstance().calendarEvents != null && !getInstance().calendarEvents.isEmpty()) {
            getInstance().calendarEvents.clear();
        }
        getInstance().dailyEventOne = new DailyEventEntity();
        getInstance().dailyEventOne.setScheduleId(1);
        getInstance().dailyEventTwo = new DailyEventEntity();
        getInstance().dailyEventTwo.setScheduleId(2);
    }

    public static boolean hasCalendarEvents() {
        return getInstance().calendarEvents != null && !getInstance().calendarEvents.isEmpty();
    }

    public static List<CalendarEventEntity> getCalendarEvents() {
        return getInstance().calendarEvents;
    }

    /**
     * Returns the lowest id from 1 to 30 that no calendar event uses, or -1 when all 30 are taken;
     * with ids 1 and 3 in use the result is 2.
     */
    public static int findFreeEventId() {
        int result = -1;
        for (int i = 1; i <= 30; i++) {
            result = i;
            Iterator<CalendarEventEntity> iterator = getInstance().calendarEvents.iterator();
            while (iterator.hasNext()) {
                if (i == iterator.next().getEventId()) {
                    result = -1;
                }
            }
            if (result != -1) {
                break;
            }
        }
        return result;
    }

    public static boolean isDailyOneEnabled() {
        return getInstance().dailyEventOne.isOn();
    }

    public static boolean isDailyTwoEnabled() {
        return getInstance().dailyEventTwo.isOn();
    }

    /**
     * parseDailyEvents never sets this pattern object; it comes from restoreDailyEventPatterns or
     * setDailyEventOne.
     */
    public static PatternItemEntity getDailyOnePattern() {
        return getInstance().dailyEventOne.getPattern();
    }

    public static PatternItemEntity getDailyTwoPattern() {
        return getInstance().dailyEventTwo.getPattern();
    }

    public static int getDailyOneRepetition() {
        return getInstance().dailyEventOne.getRepetition();
    }

    public static int getDailyTwoRepetition() {
        return getInstance().dailyEventTwo.getRepetition();
    }

    public static TimeEntity getDailyOneStart() {
        return getInstance().dailyEventOne.getStartTime();
    }

    public static TimeEntity getDailyTwoStart() {
        return getInstance().dailyEventTwo.getStartTime();
    }

    public static TimeEntity getDailyOneEnd() {
        return getInstance().dailyEventOne.getOffTime();
    }

    public static TimeEntity getDailyTwoEnd() {
        return getInstance().dailyEventTwo.getOffTime();
    }

    private static ScheduleStore getInstance() {
        if (instance == null) {
            synchronized (ScheduleStore.class) {
                if (instance == null) {
                    instance = new ScheduleStore();
                }
            }
        }
        return instance;
    }

    /**
     * Both daily events are created here and recreated only by reset, so the daily getters and
     * setters always find an object.
     */
    private ScheduleStore() {
        calendarEvents = new ArrayList<>();
        dailyEventOne = new DailyEventEntity();
        dailyEventOne.setScheduleId(1);
        dailyEventTwo = new DailyEventEntity();
        dailyEventTwo.setScheduleId(2);
    }
}
