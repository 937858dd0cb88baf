package com.talvonia.colors.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PresetTabTest {

    private static final int PRESET_MODE = 0x0A;
    private static final int CREATE_PATTERN = 0x06;
    private static final long WAIT = 10000;

    private DeviceStandIn device;
    private FragmentActivity activity;
    private View root;

    @Before
    public void connect() throws Exception {
        Host.wifiConnected();
        AppState.reset();
        DeviceSettings.reset();
        PatternStore.clearAll();
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        // The device list binds the service and connects to the device before the main screen opens.
        WifiService service = Robolectric.setupService(WifiService.class);
        service.onBind(new Intent());
        DeviceController.getInstance().setWifiService(service);
        DeviceController.getInstance().checkDevice(service, DeviceController.AP_ADDRESS);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AutoPresetFragment.newInstance()).commitNow();
        root = activity.findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the tab sends the restored preset 1.
        assertEquals(1, device.awaitData(PRESET_MODE, WAIT)[0]);
    }

    @After
    public void disconnect() {
        DeviceController.release();
        SocketClient.destroy();
        device.close();
    }

    private TextView text(int id) {
        return root.findViewById(id);
    }

    private boolean deviceIn(int mode) throws InterruptedException {
        return Host.idleUntil(() -> device.getMode() == mode, WAIT);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void theDialAndItsArrowsSelectAPresetAndSendIt() throws Exception {
        View dial = root.findViewById(R.id.preset_progress_bar);
        // A touch straight right of the centre is 90 degrees: position 45, preset 46.
        touch(dial, dial.getWidth() - 40, dial.getHeight() / 2f);
        assertTrue(deviceIn(46));
        assertEquals("46", text(R.id.preset_ct_txt).getText().toString());
        assertEquals("Wave 12", text(R.id.id_main_title).getText().toString());

        root.findViewById(R.id.id_preset_im_right_lo).performClick();
        assertTrue(deviceIn(47));
        assertEquals("47", text(R.id.preset_ct_txt).getText().toString());
        // The speed and brightness bars' values go with every preset.
        assertEquals(50 * 255 / 100, device.getSpeed());
        assertEquals(255, device.getBrightness());
    }

    @Test
    public void theArrowsWrapAroundTheDial() throws Exception {
        View left = root.findViewById(R.id.id_preset_im_left_lo);
        left.performClick();
        assertTrue(deviceIn(180));
        assertEquals("Fade 7", text(R.id.id_main_title).getText().toString());
        root.findViewById(R.id.id_preset_im_right_lo).performClick();
        assertTrue(deviceIn(1));
        assertEquals("Rainbow 1", text(R.id.id_main_title).getText().toString());
    }

    @Test
    public void aCategorySelectsItsMode() throws Exception {
        RecyclerView list = root.findViewById(R.id.id_category_list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(deviceIn(35));
        assertEquals("35", text(R.id.preset_ct_txt).getText().toString());
        assertEquals("Wave 1", text(R.id.id_main_title).getText().toString());
        list.findViewHolderForAdapterPosition(8).itemView.performClick();
        assertTrue(deviceIn(174));
        assertEquals("Fade 1", text(R.id.id_main_title).getText().toString());
    }

    @Test
    public void theBrightnessAndSpeedBarsSendTheirValues() throws Exception {
        View brightness = root.findViewById(R.id.id_gp_brightness);
        View speed = root.findViewById(R.id.id_gp_speed);
        // The bars send the 250 that tells the device to keep its preset.
        touch(brightness, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        assertTrue(Host.idleUntil(() -> device.getBrightness() == 127, WAIT));
        assertEquals(250, device.getMode());
        // The track's start (one thumb radius in) is 0, sent as the least value 1.
        touch(speed, 14, speed.getHeight() / 2f);
        assertTrue(Host.idleUntil(() -> device.getSpeed() == 1, WAIT));
        assertEquals(127, device.getBrightness());
    }

    private AlertDialog nameDialog(String name) {
        root.findViewById(R.id.id_btn_enter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.id_name_edit)).setText(name);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void theCurrentPresetIsSavedAsAPatternByName() throws Exception {
        root.findViewById(R.id.id_preset_im_right_lo).performClick();
        AlertDialog dialog = nameDialog("Evening");
        assertFalse(dialog.isShowing());
        byte[] frame = device.awaitData(CREATE_PATTERN, WAIT);
        assertEquals(1, frame[0]);
        assertTrue(Host.idleUntil(() -> PatternStore.getPatterns().size() == 1, WAIT));
        PatternItemEntity saved = PatternStore.getPatternAt(0);
        assertEquals("Evening", saved.getName());
        assertEquals(2, saved.getEffectMode());
        assertEquals("Evening", device.patternName(1));
        assertEquals("Pattern saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAndOverLongNamesAreRefusedAndTheDialogStays() throws Exception {
        AlertDialog dialog = nameDialog("");
        assertTrue(dialog.isShowing());
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.id_name_edit)).setText("abcdefghijklmnopqrstuvwxyz");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("The name is too long", ShadowToast.getTextOfLatestToast());

        // 25 characters fill the name field exactly and are taken.
        ((EditText) dialog.findViewById(R.id.id_name_edit)).setText("abcdefghijklmnopqrstuvwxy");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Host.idleUntil(() -> "abcdefghijklmnopqrstuvwxy".equals(device.patternName(1)), WAIT));
    }

    @Test
    public void aThirtiethPatternIsTheLast() throws Exception {
        for (int id = 1; id <= 29; id++) {
            PatternItemEntity pattern = new PatternItemEntity();
            pattern.setId(id);
            pattern.setName("P" + id);
            PatternStore.addPattern(pattern);
        }
        nameDialog("Thirty");
        assertTrue(Host.idleUntil(() -> PatternStore.getPatterns().size() == 30, WAIT));
        assertEquals(30, device.awaitData(CREATE_PATTERN, WAIT)[0]);

        AlertDialog dialog = nameDialog("One more");
        assertFalse(dialog.isShowing());
        Host.idleUntil(() -> false, 300);
        assertEquals("At most 30 patterns can be saved", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(device.awaitData(CREATE_PATTERN, 300));
        assertEquals(30, PatternStore.getPatterns().size());
    }
}
