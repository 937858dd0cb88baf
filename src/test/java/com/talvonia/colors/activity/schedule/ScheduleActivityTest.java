/*
 * Drives the schedule screen under Robolectric against a DeviceStandIn listening on a loopback
 * address, and checks both what the panels show and the payloads the device receives. Setup resets
 * the static stores, seeds the device with two patterns, one calendar event and two daily
 * schedules, and hands a bound WifiService to the DeviceController singleton. launch then syncs
 * that data into the stores before building the activity, so the screen starts from the seeded
 * state. Helpers click, set wheels or tap computed cells, and each one idles the main looper past
 * the panel transitions. device.awaitData returns the next payload filed under a command byte, or
 * null once its timeout passes.
 */
package com.talvonia.colors.activity.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.aigestudio.wheelpicker.WheelPicker;
import com.suke.widget.SwitchButton;
import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.TimeEntity;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;
import com.talvonia.colors.view.schedule.CalendarDate;
import com.talvonia.colors.view.schedule.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    private static final String DEVICE = "127.0.0.18";
    /**
     * Command bytes that the device files received payloads under; CHECK_PATTERN is the frame the
     * editor sends to show a pattern on the strip.
     */
    private static final int CHECK_PATTERN = 0x03, CREATE = 0x07, DELETE = 0x08, DAILY = 0x09, UPDATE = 0x18;

    private DeviceStandIn device;
    private Application app;
    private ScheduleActivity activity;
    private CalendarView calendar;

    @Before
    public void start() throws Exception {
        // Host.wifiConnected returns the Application that string lookups and syncData use.
        app = Host.wifiConnected();
        // The stores are static, so each one is reset here; otherwise events or patterns left by
        // an earlier test would show up in this test's counts.
        DeviceSettings.reset();
        PatternStore.clearAll();
        ScheduleStore.reset();
        // the device on the home network, found at its own loopback address
        AppState.setMode(AppState.WorkMode.STA);
        // The controller is a singleton, and it must point at the device's address before any sync
        // or send.
        DeviceController.getInstance().setDeviceIp(DEVICE);
        device = DeviceStandIn.start(DEVICE);
        // Each pattern is added as id, name and category; the sync lists Aurora (id 8) first, so
        // picker position 0 means pattern 8 and position 1 means pattern 3.
        device.addPattern(3, "Waves", 1);
        device.addPattern(8, "Aurora", 2);
        // event 4, pattern 8, May 10 to Jul 2, 19:00 to 23:30
        device.addCalendarEvent(new byte[]{4, 8, 5, 10, 7, 2, 19, 0, 23, 30});
        // daily 1 off, pattern 3, every day, 7:00 to 8:00; daily 2 on, pattern 8, every day, 20:00 to 22:00
        device.setDaily(1, new byte[]{0, 3, 1, 7, 0, 8, 0});
        // Daily payloads run: on flag, pattern id, repetition, start hour and minute, off hour and
        // minute.
        device.setDaily(2, new byte[]{1, 8, 1, 20, 0, 22, 0});
        // Robolectric creates the service, but nothing binds it, so onBind is called directly
        // before the service is handed to the controller.
        WifiService service = Robolectric.setupService(WifiService.class);
        service.onBind(new Intent());
        DeviceController.getInstance().setWifiService(service);
    }

    @After
    public void stop() {
        // Teardown order: drop the service, destroy the shared socket client so the next test
        // opens fresh connections, free the address, then reset the work mode.
        DeviceController.clearService();
        SocketClient.destroy();
        device.close();
        AppState.reset();
    }

    /**
     * Syncs from the device as the app's start does, then opens the screen.
     */
    private void launch() throws Exception {
        // Without a successful sync the stores would stay empty, and later assertions would fail
        // far from their cause.
        assertTrue(DeviceController.getInstance().syncData(app));
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        calendar = activity.findViewById(R.id.id_calendar_view);
        settle();
    }

    /**
     * Runs the main looper through the 300 ms panel transitions.
     */
    private static void settle() {
        // idleFor runs every post due within 400 ms, which covers the 300 ms transitions with some
        // margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Device replies come back on other threads, so the condition is polled through
        // Host.idleUntil for up to 5 s and must become true.
        assertTrue(Host.idleUntil(condition, 5000));
    }

    private View panel(int id) {
        // Every panel lives inside the calendar view, so lookups start there and not at the
        // activity root.
        return calendar.findViewById(id);
    }

    private void click(int panelId, int viewId) {
        panel(panelId).findViewById(viewId).performClick();
        settle();
    }

    /**
     * A down and an up at the same point, 50 ms apart, reach the view as a tap; the looper is then
     * idled so any transition it starts completes.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * The bitmap matches the view's laid-out size; drawing into it lets a test read the rendered
     * pixels.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * setSelectedItemPosition moves the wheel straight to the index, with no scroll gesture.
     */
    private void pick(int panelId, int wheelId, int position) {
        ((WheelPicker) panel(panelId).findViewById(wheelId)).setSelectedItemPosition(position);
    }

    /**
     * Sets the time picker's wheels (hour index from 0 for 1 o'clock, minute, 0 AM or 1 PM) and
     * confirms.
     */
    private void pickTime(int hour, int minute, int amPm) {
        // For example pickTime(6, 15, 1) gives 7:15 PM, which the device receives as 19:15.
        pick(R.id.id_time_picker_view, R.id.id_picker_h, hour);
        pick(R.id.id_time_picker_view, R.id.id_picker_m, minute);
        pick(R.id.id_time_picker_view, R.id.id_am_pm, amPm);
        click(R.id.id_time_picker_view, R.id.id_next_btn);
    }

    /**
     * Always acts on the newest dialog, so the dialog being answered must be the last one shown.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Taps a month in the year view, then the given days (0-based) of that month.
     */
    private void pickRange(int month, int... days) {
        // The create button opens the year view; pickRange therefore starts from the selection
        // panel.
        click(R.id.id_schedule_select, R.id.id_create_calendar_btn);
        View yearView = panel(R.id.id_year_lo).findViewById(R.id.id_year_view);
        // The year view is a 3 by 4 grid: month m sits at column m % 3 and row m / 3, so September
        // (8) is column 2, row 2, and the tap lands in that cell's centre.
        int cellW = yearView.getWidth() / 3, cellH = yearView.getHeight() / 4;
        tap(yearView, (month % 3) * cellW + cellW / 2f, (month / 3) * cellH + cellH / 2f);
        // The ViewPager keeps neighbouring months as children as well; the child whose tag equals
        // the current item is the one on screen.
        ViewGroup pager = panel(R.id.id_month_lo).findViewById(R.id.id_month_view);
        View monthView = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag().equals(((androidx.viewpager.widget.ViewPager) pager).getCurrentItem())) {
                monthView = pager.getChildAt(i);
            }
        }
        draw(monthView);
        // Month cells are five to a row, each a fifth of the width and 48 dp tall; day 19 is
        // column 4, row 3.
        int cell = monthView.getWidth() / 5;
        // Display density converts the 48 dp row height into the pixels that touch coordinates
        // use.
        float rowH = 48 * app.getResources().getDisplayMetrics().density;
        for (int day : days) {
            tap(monthView, (day % 5) * cell + cell / 2f, (day / 5) * rowH + rowH / 2);
        }
    }

    private String label(int panelId, int viewId) {
        return ((android.widget.TextView) panel(panelId).findViewById(viewId)).getText().toString();
    }

    private void awaitToast(int message) throws Exception {
        // The toast only appears after the device's reply arrives on another thread, so it is
        // polled rather than read at once.
        await(() -> text(message).equals(toast()));
    }

    /**
     * Opens the editor on a new event, as the month view does for a picked range: Oct 1, 1:00 AM
     * to 1:01 AM.
     */
    private void openNewEvent() {
        // Month and day are 0-based indices and hour index 0 is 1 o'clock, so this is Oct 1, 1:00
        // to 1:01 AM; with no event id set, saving it takes the create path.
        CalendarEventEntity event = new CalendarEventEntity();
        event.setStartDay(new CalendarDate(9, 0));
        event.setOffDay(new CalendarDate(9, 0));
        event.setStartTime(new TimeEntity(0, 0, TimeEntity.AmOrPm.AM));
        event.setOffTime(new TimeEntity(0, 1, TimeEntity.AmOrPm.AM));
        calendar.showEditableEvent(event);
        settle();
    }

    private void openEvent() {
        // The first stored event is the synced event 4 unless a test added others; it opens with a
        // delete button and saves through UPDATE.
        calendar.showEditableEvent(ScheduleStore.getCalendarEvents().get(0));
        settle();
    }

    /**
     * Native graphics mode makes the canvas really draw, so getPixel returns rendered colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void yearViewMarksTheMonthsOfTheSyncedEvents() throws Exception {
        // a second event wraps past December: Nov 20 to Feb 3
        device.addCalendarEvent(new byte[]{6, 3, 11, 20, 2, 3, 6, 0, 7, 0});
        launch();
        click(R.id.id_schedule_select, R.id.id_create_calendar_btn);
        View year = panel(R.id.id_year_lo);
        assertEquals(View.VISIBLE, year.getVisibility());
        assertEquals(View.GONE, panel(R.id.id_schedule_select).getVisibility());
        View yearView = year.findViewById(R.id.id_year_view);
        Bitmap bitmap = draw(yearView);
        int cellW = yearView.getWidth() / 3, cellH = yearView.getHeight() / 4;
        Set<Integer> marked = new HashSet<>();
        // Each month cell is sampled 70% across and halfway down, the spot where a marked month's
        // square is drawn.
        for (int m = 0; m < 12; m++) {
            // right of the month number, inside the square drawn behind a marked month
            if (bitmap.getPixel((m % 3) * cellW + cellW * 7 / 10, (m / 3) * cellH + cellH / 2) == app.getColor(R.color.global_dim_main_color)) {
                marked.add(m);
            }
        }
        // Event 4 (May 10 to Jul 2) marks months 4 to 6; the added event (Nov 20 to Feb 3) marks
        // 10, 11, 0 and 1 across the year end.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 4, 5, 6, 10, 11)), marked);
    }

    @Test
    public void aTapOnAPaddedYearViewOpensTheMonthUnderTheFinger() throws Exception {
        launch();
        click(R.id.id_schedule_select, R.id.id_create_calendar_btn);
        View yearView = panel(R.id.id_year_lo).findViewById(R.id.id_year_view);
        // The padding of 120 px left and 60 px top shrinks the area the 3 by 4 grid has to fit
        // into.
        yearView.setPadding(120, 60, 0, 0);
        settle();
        // The cells are worked out from the content area, so a tap 4 px inside January's corner
        // lands in January only if the view subtracts its padding before choosing a cell.
        int cellW = (yearView.getWidth() - 120) / 3, cellH = (yearView.getHeight() - 60) / 4;
        // just inside January's bottom right corner
        tap(yearView, 120 + cellW - 4, 60 + cellH - 4);
        assertEquals("January", label(R.id.id_month_lo, R.id.id_month_name_tv));
    }

    @Test
    public void createsAnEventOverADateRangeWithTimesAndPattern() throws Exception {
        launch();
        // Month 8 with days 4 and 6 picks September 5 to 7, which the editor's label then shows.
        pickRange(8, 4, 6);
        click(R.id.id_month_lo, R.id.id_next_btn);
        View editor = panel(R.id.id_editable_event_view);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("Sep 5 – Sep 7", ((android.widget.TextView) editor.findViewById(R.id.id_date_range)).getText().toString());
        click(R.id.id_editable_event_view, R.id.id_start_time);
        pickTime(6, 15, 1);
        click(R.id.id_editable_event_view, R.id.id_off_time);
        // Index 9 with PM gives 10:45 PM, so the range runs 19:15 to 22:45.
        pickTime(9, 45, 1);
        click(R.id.id_editable_event_view, R.id.id_library);
        // Position 1 is Waves (id 3), the pattern the create payload carries.
        pick(R.id.id_single_picker_view, R.id.id_picker, 1);
        click(R.id.id_single_picker_view, R.id.id_next_btn);
        // the editor shows its pattern on the strip: the first one, then the picked one
        assertArrayEquals(new byte[]{8}, device.awaitData(CHECK_PATTERN, 5000));
        assertArrayEquals(new byte[]{3}, device.awaitData(CHECK_PATTERN, 5000));
        click(R.id.id_editable_event_view, R.id.id_next_btn);

        // id 1 (the lowest free), pattern 3, Sep 5 to Sep 7, 19:15 to 22:45
        assertArrayEquals(new byte[]{1, 3, 9, 5, 9, 7, 19, 15, 22, 45}, device.awaitData(CREATE, 5000));
        // Two events means the synced one plus the new one; the dialog shows once the device has
        // answered.
        await(() -> ScheduleStore.getCalendarEvents().size() == 2 && ShadowDialog.getLatestDialog() != null);
        // After a create the calendar goes back to the year view.
        assertEquals(View.VISIBLE, panel(R.id.id_year_lo).getVisibility());
    }

    @Test
    public void createRefusesARangeHoldingAnEventEqualTimesAndAFullCalendar() throws Exception {
        // Event 6 (Sep 10 to Sep 12) lies inside the range picked below, so that range is refused.
        device.addCalendarEvent(new byte[]{6, 3, 9, 10, 9, 12, 6, 0, 7, 0});
        launch();
        // Sep 1 to Sep 20 holds event 6, Sep 10 to Sep 12
        pickRange(8, 0, 19);
        click(R.id.id_month_lo, R.id.id_next_btn);
        // The toast is read straight away because the containment check runs before anything is
        // sent.
        assertEquals(text(R.string.str_contain_schedule), toast());
        assertEquals(View.GONE, panel(R.id.id_editable_event_view).getVisibility());

        openNewEvent();
        click(R.id.id_editable_event_view, R.id.id_off_time);
        // Hour index 0, minute 0, AM is 1:00 AM, equal to the new event's start, so save is
        // refused.
        pickTime(0, 0, 0);
        click(R.id.id_editable_event_view, R.id.id_next_btn);
        assertEquals(text(R.string.str_start_off_validate), toast());

        // Ids 1 to 30 except 4 are added; with the synced event 4 that makes 30, so a further
        // create is refused before any frame goes out.
        for (int id = 1; id <= 30; id++) {
            if (id != 4) {
                CalendarEventEntity event = new CalendarEventEntity();
                event.setEventId(id);
                ScheduleStore.addCalendarEvent(event);
            }
        }
        openNewEvent();
        click(R.id.id_editable_event_view, R.id.id_next_btn);
        assertEquals(text(R.string.str_max_event_amount), toast());
        // 600 ms with no CREATE shows the refusal happened on the app side.
        assertNull(device.awaitData(CREATE, 600));
    }

    @Test
    public void editsAnEventsTimeAfterConfirmation() throws Exception {
        launch();
        openEvent();
        // The centre button is the delete button; it is only visible for an event that already
        // exists.
        assertEquals(View.VISIBLE, panel(R.id.id_editable_event_view).findViewById(R.id.id_center_btn).getVisibility());
        // The synced start hour 19 is shown in 12-hour form.
        assertEquals("7:00 PM", label(R.id.id_editable_event_view, R.id.id_start_time_value));
        click(R.id.id_editable_event_view, R.id.id_off_time);
        // Index 10 with PM is 11 PM; minute 5 makes the off time 23:05.
        pickTime(10, 5, 1);
        View save = panel(R.id.id_editable_event_view).findViewById(R.id.id_next_btn);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // The payload is event 4 unchanged except for the final off-minute byte, which goes from
        // 30 to 5.
        assertArrayEquals(new byte[]{4, 8, 5, 10, 7, 2, 19, 0, 23, 5}, device.awaitData(UPDATE, 5000));
        // Save turns INVISIBLE once the device has accepted the update, which also marks nothing
        // unsaved.
        await(() -> save.getVisibility() == View.INVISIBLE);
        assertEquals(text(R.string.str_update_successfully), toast());
        assertEquals(5, ScheduleStore.getCalendarEvents().get(0).getOffTime().getMinute());
    }

    @Test
    public void deletesAnEventAfterConfirmation() throws Exception {
        launch();
        openEvent();
        click(R.id.id_editable_event_view, R.id.id_center_btn);
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // A delete sends only the event id.
        assertArrayEquals(new byte[]{4}, device.awaitData(DELETE, 5000));
        await(() -> ScheduleStore.getCalendarEvents().isEmpty() && panel(R.id.id_year_lo).getVisibility() == View.VISIBLE);
        // The device's own event list is checked too, so the delete really reached it.
        assertTrue(device.calendarEventIds().isEmpty());
        assertEquals(text(R.string.str_delete_successfully), toast());
    }

    @Test
    public void aDeviceThatCannotBeReachedLeavesTheEventsAsTheyWere() throws Exception {
        launch();
        // The device closes and the shared client is destroyed, so the next send has to connect
        // and fails.
        device.close();
        SocketClient.destroy();
        openEvent();
        click(R.id.id_editable_event_view, R.id.id_off_time);
        pickTime(10, 5, 1);
        click(R.id.id_editable_event_view, R.id.id_next_btn);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitToast(R.string.str_failed_to_update);
        // The off minute stays 30: the store changes only after the device accepts an update.
        assertEquals(30, ScheduleStore.getCalendarEvents().get(0).getOffTime().getMinute());

        click(R.id.id_editable_event_view, R.id.id_center_btn);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitToast(R.string.str_failed_to_delete);

        openNewEvent();
        click(R.id.id_editable_event_view, R.id.id_next_btn);
        awaitToast(R.string.str_failed_to_create);
        // The failed create added nothing, so only event 4 remains.
        assertEquals(1, ScheduleStore.getCalendarEvents().size());
    }

    @Test
    public void dailyScheduleSendsItsRepetitionTimesPatternAndSwitch() throws Exception {
        launch();
        // looking at schedule 2 (on) and then opening schedule 1 (off) sends nothing
        click(R.id.id_schedule_select, R.id.id_daily_schedule_2);
        click(R.id.id_daily_schedule, R.id.id_back_btn);
        click(R.id.id_schedule_select, R.id.id_daily_schedule_1);
        assertEquals(text(R.string.str_daily_schedule_1), label(R.id.id_daily_schedule, R.id.id_title));
        click(R.id.id_daily_schedule, R.id.id_repetition);
        // Repetition position 2 shows as Weekdays and goes to the device as repetition 2.
        pick(R.id.id_single_picker_view, R.id.id_picker, 2);
        click(R.id.id_single_picker_view, R.id.id_next_btn);
        assertEquals("Weekdays", label(R.id.id_daily_schedule, R.id.id_repetition_value));
        click(R.id.id_daily_schedule, R.id.id_start_time);
        // Index 5 with AM is 6:30 AM; the off time below, index 8 with AM, is 9:00 AM.
        pickTime(5, 30, 0);
        click(R.id.id_daily_schedule, R.id.id_off_time);
        pickTime(8, 0, 0);
        click(R.id.id_daily_schedule, R.id.id_library);
        // Position 0 is Aurora, pattern 8.
        pick(R.id.id_single_picker_view, R.id.id_picker, 0);
        click(R.id.id_single_picker_view, R.id.id_next_btn);
        SwitchButton on = panel(R.id.id_daily_schedule).findViewById(R.id.id_daily_schedule_switch);
        // SwitchButton toggles on a touch, so it gets a raw tap rather than performClick.
        tap(on, on.getWidth() / 2f, on.getHeight() / 2f);
        assertTrue(on.isChecked());
        click(R.id.id_daily_schedule, R.id.id_next_btn);
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // schedule 1 on, pattern 8 (Aurora), weekdays, 6:30 to 9:00
        assertArrayEquals(new byte[]{1, 1, 8, 2, 6, 30, 9, 0}, device.awaitData(DAILY, 5000));
        // The save button hides once the device acknowledges, after which the store holds the new
        // values.
        await(() -> panel(R.id.id_daily_schedule).findViewById(R.id.id_next_btn).getVisibility() == View.INVISIBLE);
        assertTrue(ScheduleStore.isDailyOneEnabled());
        assertEquals(2, ScheduleStore.getDailyOneRepetition());

        // with nothing unsaved the switch goes to the device at once
        tap(on, on.getWidth() / 2f, on.getHeight() / 2f);
        // Only the on byte changes, from 1 to 0; every other field is the saved one.
        assertArrayEquals(new byte[]{1, 0, 8, 2, 6, 30, 9, 0}, device.awaitData(DAILY, 5000));
        assertFalse(ScheduleStore.isDailyOneEnabled());
    }

    @Test
    public void dailyScheduleRefusesEqualTimesAndTurnsOffAnOverlap() throws Exception {
        launch();
        click(R.id.id_schedule_select, R.id.id_daily_schedule_1);
        SwitchButton on = panel(R.id.id_daily_schedule).findViewById(R.id.id_daily_schedule_switch);
        // once: an off time before the start moves up to the start, and equal times are refused
        click(R.id.id_daily_schedule, R.id.id_repetition);
        // Position 0 is the once repetition.
        pick(R.id.id_single_picker_view, R.id.id_picker, 0);
        click(R.id.id_single_picker_view, R.id.id_next_btn);
        click(R.id.id_daily_schedule, R.id.id_start_time);
        // Index 8 with PM makes the start 9:00 PM; the old 9:00 AM off time falls before it and is
        // moved up to 9:00 PM.
        pickTime(8, 0, 1);
        assertEquals("9:00 PM", label(R.id.id_daily_schedule, R.id.id_off_time_value));
        click(R.id.id_daily_schedule, R.id.id_next_btn);
        // With start and off both 9:00 PM, save is refused before anything is sent.
        assertEquals(text(R.string.str_start_off_validate), toast());

        // every day, 9 PM to 11 PM, overlaps daily schedule 2 (8 PM to 10 PM): saved off
        click(R.id.id_daily_schedule, R.id.id_repetition);
        // Position 1 is every day, the same repetition as daily schedule 2, so the two can
        // overlap.
        pick(R.id.id_single_picker_view, R.id.id_picker, 1);
        click(R.id.id_single_picker_view, R.id.id_next_btn);
        click(R.id.id_daily_schedule, R.id.id_off_time);
        // Index 10 with PM makes the off time 11:00 PM.
        pickTime(10, 0, 1);
        tap(on, on.getWidth() / 2f, on.getHeight() / 2f);
        assertTrue(on.isChecked());
        click(R.id.id_daily_schedule, R.id.id_next_btn);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The schedule is still saved, but with the on byte 0: pattern 3, every day, 21:00 to
        // 23:00.
        assertArrayEquals(new byte[]{1, 0, 3, 1, 21, 0, 23, 0}, device.awaitData(DAILY, 5000));
        awaitToast(R.string.str_time_intersect);
        // The switch shown is put back to off to match what was sent.
        assertFalse(on.isChecked());

        // switching it on again is refused before anything is sent
        ShadowToast.reset();
        tap(on, on.getWidth() / 2f, on.getHeight() / 2f);
        assertFalse(on.isChecked());
        assertEquals(text(R.string.str_time_intersect), toast());
        // No DAILY frame arrives, so the overlap check for a switch-on runs locally.
        assertNull(device.awaitData(DAILY, 600));
    }

    @Test
    public void aDailyScheduleOverMidnightClashesWithOneInItsMorning() throws Exception {
        // daily 1 off, 11 PM to 6 AM; daily 2 on, 1 AM to 3 AM; both every day
        device.setDaily(1, new byte[]{0, 3, 1, 23, 0, 6, 0});
        device.setDaily(2, new byte[]{1, 8, 1, 1, 0, 3, 0});
        launch();
        click(R.id.id_schedule_select, R.id.id_daily_schedule_1);
        SwitchButton on = panel(R.id.id_daily_schedule).findViewById(R.id.id_daily_schedule_switch);
        // Daily 1 runs 23:00 to 06:00 every day, so its morning part covers daily 2's 01:00 to
        // 03:00; the switch-on is refused even though the two hours never overlap on the same
        // clock side of midnight.
        tap(on, on.getWidth() / 2f, on.getHeight() / 2f);
        assertFalse(on.isChecked());
        assertEquals(text(R.string.str_time_intersect), toast());
        assertNull(device.awaitData(DAILY, 600));
    }

    @Test
    public void closeButtonClosesTheScreen() throws Exception {
        // The activity is built without launch because the test keeps the ActivityController so it
        // can destroy the activity.
        assertTrue(DeviceController.getInstance().syncData(app));
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        controller.get().findViewById(R.id.id_close_btn).performClick();
        assertTrue(controller.get().isFinishing());
        // The destroy is driven by hand; finishing alone does not run onDestroy under Robolectric.
        controller.destroy();
        // the destroyed screen no longer sends the store's daily changes
        ScheduleStore.setDailyOneEnabled(true);
        // No DAILY frame within 600 ms after the store change shows the destroyed screen has
        // stopped listening.
        assertNull(device.awaitData(DAILY, 600));
    }
}
