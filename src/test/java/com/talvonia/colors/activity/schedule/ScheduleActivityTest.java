package com.talvonia.colors.activity.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.aigestudio.wheelpicker.WheelPicker;
import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;
import com.talvonia.colors.view.schedule.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    private static final int CHECK_PATTERN = 0x03, CREATE = 0x07, DELETE = 0x08, DAILY = 0x09, UPDATE = 0x18;

    private DeviceStandIn device;
    private Application app;
    private ScheduleActivity activity;
    private CalendarView calendar;

    @Before
    public void start() throws Exception {
        app = Host.wifiConnected();
        DeviceSettings.reset();
        PatternStore.clearAll();
        ScheduleStore.reset();
        // the device on the home network, found at its own loopback address
        AppState.setMode(AppState.WorkMode.STA);
        DeviceController.getInstance().setDeviceIp(DEVICE);
        device = DeviceStandIn.start(DEVICE);
        device.addPattern(3, "Waves", 1);
        device.addPattern(8, "Aurora", 2);
        // event 4, pattern 8, May 10 to Jul 2, 19:00 to 23:30
        device.addCalendarEvent(new byte[]{4, 8, 5, 10, 7, 2, 19, 0, 23, 30});
        // daily 1 off, pattern 3, every day, 7:00 to 8:00; daily 2 on, pattern 8, every day, 20:00 to 22:00
        device.setDaily(1, new byte[]{0, 3, 1, 7, 0, 8, 0});
        device.setDaily(2, new byte[]{1, 8, 1, 20, 0, 22, 0});
        DeviceController.getInstance().setWifiService(Robolectric.setupService(WifiService.class));
    }

    @After
    public void stop() {
        DeviceController.clearService();
        SocketClient.destroy();
        device.close();
        AppState.reset();
    }

    /**
     * Syncs from the device as the app's start does, then opens the screen.
     */
    private void launch() throws Exception {
        assertTrue(DeviceController.getInstance().syncData(app));
        activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        calendar = activity.findViewById(R.id.id_calendar_view);
        settle();
    }

    /**
     * Runs the main looper through the 300 ms panel transitions.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        assertTrue(Host.idleUntil(condition, 5000));
    }

    private View panel(int id) {
        return calendar.findViewById(id);
    }

    private void click(int panelId, int viewId) {
        panel(panelId).findViewById(viewId).performClick();
        settle();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void pick(int panelId, int wheelId, int position) {
        ((WheelPicker) panel(panelId).findViewById(wheelId)).setSelectedItemPosition(position);
    }

    /**
     * Sets the time picker's wheels (hour index from 0 for 1 o'clock, minute, 0 AM or 1 PM) and
     * confirms.
     */
    private void pickTime(int hour, int minute, int amPm) {
        pick(R.id.id_time_picker_view, R.id.id_picker_h, hour);
        pick(R.id.id_time_picker_view, R.id.id_picker_m, minute);
        pick(R.id.id_time_picker_view, R.id.id_am_pm, amPm);
        click(R.id.id_time_picker_view, R.id.id_next_btn);
    }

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
        click(R.id.id_schedule_select, R.id.id_create_calendar_btn);
        View yearView = panel(R.id.id_year_lo).findViewById(R.id.id_year_view);
        int cellW = yearView.getWidth() / 3, cellH = yearView.getHeight() / 4;
        tap(yearView, (month % 3) * cellW + cellW / 2f, (month / 3) * cellH + cellH / 2f);
        ViewGroup pager = panel(R.id.id_month_lo).findViewById(R.id.id_month_view);
        View monthView = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag().equals(((androidx.viewpager.widget.ViewPager) pager).getCurrentItem())) {
                monthView = pager.getChildAt(i);
            }
        }
        draw(monthView);
        int cell = monthView.getWidth() / 5;
        float rowH = 48 * app.getResources().getDisplayMetrics().density;
        for (int day : days) {
            tap(monthView, (day % 5) * cell + cell / 2f, (day / 5) * rowH + rowH / 2);
        }
    }

    private void openEvent() {
        calendar.showEditableEvent(ScheduleStore.getCalendarEvents().get(0));
        settle();
    }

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
        for (int m = 0; m < 12; m++) {
            // right of the month number, inside the square drawn behind a marked month
            if (bitmap.getPixel((m % 3) * cellW + cellW * 7 / 10, (m / 3) * cellH + cellH / 2) == app.getColor(R.color.global_dim_main_color)) {
                marked.add(m);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 4, 5, 6, 10, 11)), marked);
    }

    @Test
    public void createsAnEventOverADateRangeWithTimesAndPattern() throws Exception {
        launch();
        pickRange(8, 4, 6);
        click(R.id.id_month_lo, R.id.id_next_btn);
        View editor = panel(R.id.id_editable_event_view);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("Sep 5 – Sep 7", ((android.widget.TextView) editor.findViewById(R.id.id_date_range)).getText().toString());
        click(R.id.id_editable_event_view, R.id.id_start_time);
        pickTime(6, 15, 1);
        click(R.id.id_editable_event_view, R.id.id_off_time);
        pickTime(9, 45, 1);
        click(R.id.id_editable_event_view, R.id.id_library);
        pick(R.id.id_single_picker_view, R.id.id_picker, 1);
        click(R.id.id_single_picker_view, R.id.id_next_btn);
        // the editor shows its pattern on the strip: the first one, then the picked one
        assertArrayEquals(new byte[]{8}, device.awaitData(CHECK_PATTERN, 5000));
        assertArrayEquals(new byte[]{3}, device.awaitData(CHECK_PATTERN, 5000));
        click(R.id.id_editable_event_view, R.id.id_next_btn);

        // id 1 (the lowest free), pattern 3, Sep 5 to Sep 7, 19:15 to 22:45
        assertArrayEquals(new byte[]{1, 3, 9, 5, 9, 7, 19, 15, 22, 45}, device.awaitData(CREATE, 5000));
        await(() -> ScheduleStore.getCalendarEvents().size() == 2 && ShadowDialog.getLatestDialog() != null);
        assertEquals(View.VISIBLE, panel(R.id.id_year_lo).getVisibility());
    }
}
