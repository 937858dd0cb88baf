/*
 * Robolectric tests drive the main screen against a device from DeviceStandIn reached over the
 * wifi service, checking both what the screen shows and which frames and values reach the device.
 * connect clears every global store and starts a fresh device, then binds WifiService and has
 * DeviceController check the device before any screen opens. launch builds the activity and idles
 * the main looper until the startup sync has either logged in or finished the screen, and the
 * progress dialog has closed. Helpers simulate taps, search the view tree for text, open the name
 * dialog and wait for the device's mode. disconnect tears down the screen, the controller, the
 * socket client and the device, in that order.
 */
package com.talvonia.colors.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.custom.CustomFragment;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.fragment.PatternFactory;
import com.talvonia.colors.preset.AutoPresetFragment;
import com.talvonia.colors.preset.PresetPresenter;
import com.talvonia.colors.schedule.pattern.SchedulePatternFragment;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;
import com.talvonia.colors.view.CircleDial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Frame codes given to device.awaitData to wait for a frame of that kind. Byte 0 of a returned
     * frame is checked as the preset number for PRESET_MODE and as the new pattern's id for
     * CREATE_PATTERN.
     */
    private static final int PRESET_MODE = 0x0A;
    private static final int CREATE_PATTERN = 0x06;
    private static final int SYNC_DETAIL = 0x02;
    /**
     * Upper bound for every idleUntil and for each awaitData that expects a frame. A check that
     * expects no frame must sit through its whole bound, so those checks pass the shorter 500 and
     * 300 instead.
     */
    private static final long WAIT = 10000;

    private Application app;
    private DeviceStandIn device;
    /**
     * Stays null until launch runs, which lets disconnect skip the lifecycle teardown in tests
     * that open no screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    /**
     * The stores are global and outlive a test, so they are cleared before the device starts;
     * contents left by an earlier test would shift the ids and counts asserted here.
     */
    @Before
    public void connect() throws Exception {
        app = Host.wifiConnected();
        AppState.reset();
        DeviceSettings.reset();
        PatternStore.clearAll();
        ScheduleStore.reset();
        PatternFactory.clearCache();
        // The device listens at DeviceController.AP_ADDRESS, the same address checkDevice is given
        // below.
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        // The device list binds the service and connects to the device before it opens the main
        // screen.
        WifiService service = Robolectric.setupService(WifiService.class);
        service.onBind(new Intent());
        // The controller is handed the bound service first, and then checks the device at that
        // address, so the connection exists before launch.
        DeviceController.getInstance().setWifiService(service);
        DeviceController.getInstance().checkDevice(service, DeviceController.AP_ADDRESS);
    }

    @After
    public void disconnect() {
        // controller is null when the test never called launch, as in the CircleDial test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DeviceController.release();
        SocketClient.destroy();
        device.close();
    }

    /**
     * setup() runs create, start and resume. A test may call this twice, and each call replaces
     * controller, activity and root.
     */
    private MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
        // root is the tab container, so text and shows look only inside the current tab's views.
        root = activity.findViewById(R.id.home_content);
        // The sync's result closes the progress dialog, and the screen too when it failed.
        assertTrue(Host.idleUntil(() -> (AppState.isLoggedIn() || activity.isFinishing())
                && !ShadowDialog.getLatestDialog().isShowing(), WAIT));
        return activity;
    }

    /**
     * The main screen after a good sync, on the preset tab, which sends the restored preset 1.
     */
    private void openPresetTab() throws Exception {
        launch();
        // Byte 0 of the first PRESET_MODE frame is the preset number.
        assertEquals(1, device.awaitData(PRESET_MODE, WAIT)[0]);
    }

    @Test
    public void enteringSyncsPatternsEventsAndDailySchedulesFromTheDevice() throws Exception {
        // Patterns are added with ids 3 and 8. After the sync, the store lists Aurora (id 8, added
        // second) at index 0, ahead of Waves.
        device.addPattern(3, "Waves", 1);
        device.addPattern(8, "Aurora", 2);
        device.addCalendarEvent(new byte[]{4, 8, 5, 1, 5, 3, 19, 0, 23, 30});
        device.setDaily(1, new byte[]{1, 3, 0x7F, 7, 0, 8, 0});
        launch();
        assertTrue(AppState.isLoggedIn());
        assertFalse(activity.isFinishing());
        // Names come NUL-padded from the 25-byte field.
        assertEquals("Aurora", PatternStore.getPatternAt(0).getName().trim());
        assertEquals("Waves", PatternStore.getPatternAt(1).getName().trim());
        // The event id read back, 4, matches the first byte given to addCalendarEvent.
        assertEquals(4, ScheduleStore.getCalendarEvents().get(0).getEventId());
        // Daily slot 1 reads back as enabled and pointing at pattern 3, Waves.
        assertTrue(ScheduleStore.isDailyOneEnabled());
        assertEquals(3, ScheduleStore.getDailyOnePattern().getId());
        // The preset tab is shown first.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof AutoPresetFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_hm_bt_preset_st).getVisibility());
    }

    @Test
    public void theTabsShowPresetCustomAndSchedule() throws Exception {
        // A device keeps at least one custom pattern, which the custom tab starts from.
        device.addPattern(8, "Aurora", 2);
        launch();
        Fragment preset = activity.getSupportFragmentManager().findFragmentById(R.id.home_content);
        activity.findViewById(R.id.id_hm_bt_custom_lo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof CustomFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_hm_bt_custom_st).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.id_hm_bt_preset_st).getVisibility());
        // The custom tab's list fills after the click, so the test idles until some text under
        // root reads Aurora.
        assertTrue(Host.idleUntil(() -> shows(root, "Aurora"), WAIT));
        activity.findViewById(R.id.id_hm_bt_schedule_lo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof SchedulePatternFragment);
        // Each tab keeps its one fragment while the screen lives.
        activity.findViewById(R.id.id_hm_bt_preset_lo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(preset, activity.getSupportFragmentManager().findFragmentById(R.id.home_content));
    }

    @Test
    public void aFailedSyncSaysSoAndClosesTheScreen() throws Exception {
        // With the device closed, the sync fails, and launch's wait ends on isFinishing instead of
        // a login.
        device.close();
        launch();
        assertEquals("Failed to sync data from the device", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(AppState.isLoggedIn());
    }

    @Test
    public void theSyncRunsOncePerLogin() throws Exception {
        launch();
        assertTrue(AppState.isLoggedIn());
        // The first login's sync sends a SYNC_DETAIL frame.
        assertNotNull(device.awaitData(SYNC_DETAIL, WAIT));
        controller.pause().stop().destroy();
        // Read from the destroyed activity's fragment manager, to compare with the tab the next
        // screen shows.
        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.home_content);
        launch();
        // AppState still reports a login, so the second launch sends no SYNC_DETAIL frame within
        // 500.
        assertNull(device.awaitData(SYNC_DETAIL, 500));
        // Closing the screen dropped the cached tabs.
        assertNotSame(first, activity.getSupportFragmentManager().findFragmentById(R.id.home_content));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheOptionBarFirstThenTheScreen() throws Exception {
        launch();
        // The option bar and the main bar share the bottom of the screen; hideNav swaps the main
        // bar out for the option bar.
        View optionBar = activity.findViewById(R.id.id_opr_save_bot);
        View mainBar = activity.findViewById(R.id.id_main_bot_nav);
        // The bars swap in a 150 ms slide.
        activity.hideNav();
        // 300 ms of looper time covers the 150 ms slide twice over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, mainBar.getVisibility());
        // While the option bar is up, back only swaps the bars back and leaves the screen open.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, mainBar.getVisibility());
        assertEquals(View.GONE, optionBar.getVisibility());
        // With the main bar showing, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Looks only under the tab container, not the whole window.
     */
    private TextView text(int id) {
        return root.findViewById(id);
    }

    /**
     * Idles the looper until the device reports this mode, and returns false if WAIT passes first.
     */
    private boolean deviceIn(int mode) throws InterruptedException {
        return Host.idleUntil(() -> device.getMode() == mode, WAIT);
    }

    /**
     * Depth-first search of the view tree. trim drops NUL padding as well as spaces, so a padded
     * device name still matches, for example "Aurora".
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a DOWN then an UP at one point with one timestamp, a tap without movement, straight to
     * dispatchTouchEvent.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            view.dispatchTouchEvent(e);
            // Each obtained event is returned to the pool once dispatched.
            e.recycle();
        }
    }

    @Test
    public void theDialAndItsArrowsSelectAPresetAndSendIt() throws Exception {
        openPresetTab();
        View dial = root.findViewById(R.id.preset_progress_bar);
        // A touch straight right of the centre is 90 degrees: position 45, preset 46.
        touch(dial, dial.getWidth() - 40, dial.getHeight() / 2f);
        // The preset number is the position plus one, so the tap lands on preset 46, Wave 12.
        assertTrue(deviceIn(46));
        assertEquals("46", text(R.id.preset_ct_txt).getText().toString());
        assertEquals("Wave 12", text(R.id.id_main_title).getText().toString());

        // The right arrow steps one preset, from 46 to 47.
        root.findViewById(R.id.id_preset_im_right_lo).performClick();
        assertTrue(deviceIn(47));
        assertEquals("47", text(R.id.preset_ct_txt).getText().toString());
        // The speed and brightness bars' values go with every preset.
        assertEquals(50 * 255 / 100, device.getSpeed());
        // 50 * 255 / 100 is 12750 / 100, which integer division cuts to 127. Brightness is at its
        // full scale of 255.
        assertEquals(255, device.getBrightness());
    }

    @Test
    public void aProgressSetAfterAStepThatKeptItMovesTheDial() {
        // Built straight from app, with no activity, so controller stays null for disconnect.
        CircleDial dial = new CircleDial(app);
        dial.setAngleFromIndex(1);
        // 2 to 4 degrees keeps the progress at 1.
        dial.stepAngle(1);
        dial.setProgress(50);
        // Progress 50 still moves the dial to 180 degrees, though the step before left the
        // progress at 1.
        assertEquals(180, dial.getAngle());
    }

    @Test
    public void theArrowsWrapAroundTheDial() throws Exception {
        openPresetTab();
        View left = root.findViewById(R.id.id_preset_im_left_lo);
        // From preset 1, the left arrow wraps to 180, Fade 7, the last preset.
        left.performClick();
        assertTrue(deviceIn(180));
        assertEquals("Fade 7", text(R.id.id_main_title).getText().toString());
        // From 180, the right arrow wraps back to 1.
        root.findViewById(R.id.id_preset_im_right_lo).performClick();
        assertTrue(deviceIn(1));
        assertEquals("Rainbow 1", text(R.id.id_main_title).getText().toString());
    }

    @Test
    public void aCategorySelectsItsMode() throws Exception {
        openPresetTab();
        RecyclerView list = root.findViewById(R.id.id_category_list);
        // The category at adapter position 1 jumps to its first preset, 35, Wave 1. The dial
        // test's Wave 12 is 35 + 11 = 46.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(deviceIn(35));
        assertEquals("35", text(R.id.preset_ct_txt).getText().toString());
        assertEquals("Wave 1", text(R.id.id_main_title).getText().toString());
        // Position 8 goes to 174, Fade 1, so the wrap test's Fade 7 is 174 + 6 = 180.
        list.findViewHolderForAdapterPosition(8).itemView.performClick();
        assertTrue(deviceIn(174));
        assertEquals("Fade 1", text(R.id.id_main_title).getText().toString());
    }

    @Test
    public void theBrightnessAndSpeedBarsSendTheirValues() throws Exception {
        openPresetTab();
        View brightness = root.findViewById(R.id.id_gp_brightness);
        View speed = root.findViewById(R.id.id_gp_speed);
        // The bars send the 250 that tells the device to keep its preset.
        touch(brightness, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        // A touch at the middle of the brightness track gives 127.
        assertTrue(Host.idleUntil(() -> device.getBrightness() == 127, WAIT));
        assertEquals(250, device.getMode());
        // The track's start (one thumb radius in) is 0, sent as the least value 1.
        touch(speed, 14, speed.getHeight() / 2f);
        assertTrue(Host.idleUntil(() -> device.getSpeed() == 1, WAIT));
        // The speed touch leaves brightness at the 127 sent before, so each bar changes only its
        // own value.
        assertEquals(127, device.getBrightness());
    }

    /**
     * Opens the name dialog from the enter button, types the name and presses the positive button.
     * It returns the dialog so a test can check whether it stayed open.
     */
    private AlertDialog nameDialog(String name) {
        root.findViewById(R.id.id_btn_enter).performClick();
        // The dialog the enter button opened is the latest dialog, and is cast to AlertDialog for
        // its buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.id_name_edit)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void theCurrentPresetIsSavedAsAPatternByName() throws Exception {
        openPresetTab();
        // One step right makes preset 2 current, which becomes the saved pattern's effect mode.
        root.findViewById(R.id.id_preset_im_right_lo).performClick();
        AlertDialog dialog = nameDialog("Evening");
        assertFalse(dialog.isShowing());
        // Byte 0 of the create frame is the new pattern's id, 1 in an empty store. The device
        // later reports that name under id 1.
        byte[] frame = device.awaitData(CREATE_PATTERN, WAIT);
        assertEquals(1, frame[0]);
        // Idles until the pattern appears in the store.
        assertTrue(Host.idleUntil(() -> PatternStore.getPatterns().size() == 1, WAIT));
        PatternItemEntity saved = PatternStore.getPatternAt(0);
        assertEquals("Evening", saved.getName());
        assertEquals(2, saved.getEffectMode());
        assertEquals("Evening", device.patternName(1));
        assertTrue(Host.idleUntil(() -> "Pattern saved".equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    @Test
    public void twoSavesBeforeTheDeviceAnswersGetTwoIds() throws Exception {
        openPresetTab();
        // Calls the preset tab's presenter directly, without the dialog, so both saves go out back
        // to back.
        PresetPresenter presenter = (PresetPresenter) ((AutoPresetFragment) PatternFactory.getFragment(1)).getPresenter();
        assertTrue(presenter.addPattern("Evening", 2, 100, 100, null));
        assertTrue(presenter.addPattern("Night", 2, 100, 100, null));
        assertEquals(1, device.awaitData(CREATE_PATTERN, WAIT)[0]);
        // The second save gets id 2, so the first one's id is not handed out twice.
        assertEquals(2, device.awaitData(CREATE_PATTERN, WAIT)[0]);
        assertEquals("Night", device.patternName(2));
    }

    @Test
    public void emptyAndOverLongNamesAreRefusedAndTheDialogStays() throws Exception {
        openPresetTab();
        // An empty name keeps the dialog open and shows a toast.
        AlertDialog dialog = nameDialog("");
        assertTrue(dialog.isShowing());
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.id_name_edit)).setText("abcdefghijklmnopqrstuvwxyz");
        // 26 letters, a to z, are one over the 25-byte field and are refused too.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("The name is too long", ShadowToast.getTextOfLatestToast());

        // 25 characters fill the name field exactly and are taken.
        ((EditText) dialog.findViewById(R.id.id_name_edit)).setText("abcdefghijklmnopqrstuvwxy");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Idles until the device holds all 25 characters under id 1.
        assertTrue(Host.idleUntil(() -> "abcdefghijklmnopqrstuvwxy".equals(device.patternName(1)), WAIT));
    }

    @Test
    public void aThirtiethPatternIsTheLast() throws Exception {
        openPresetTab();
        // 29 patterns go straight into PatternStore with ids 1 to 29, bypassing the device.
        for (int id = 1; id <= 29; id++) {
            PatternItemEntity pattern = new PatternItemEntity();
            pattern.setId(id);
            pattern.setName("P" + id);
            PatternStore.addPattern(pattern);
        }
        nameDialog("Thirty");
        assertTrue(Host.idleUntil(() -> PatternStore.getPatterns().size() == 30, WAIT));
        // The save through the dialog takes the next id, 30.
        assertEquals(30, device.awaitData(CREATE_PATTERN, WAIT)[0]);

        AlertDialog dialog = nameDialog("One more");
        // Unlike a bad name, a save past the limit closes the dialog and shows the limit toast.
        assertFalse(dialog.isShowing());
        assertEquals("At most 30 patterns can be saved", ShadowToast.getTextOfLatestToast());
        // No other dialog is left open either.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No create frame reaches the device within 300, and the store stays at 30.
        assertNull(device.awaitData(CREATE_PATTERN, 300));
        assertEquals(30, PatternStore.getPatterns().size());
    }
}
