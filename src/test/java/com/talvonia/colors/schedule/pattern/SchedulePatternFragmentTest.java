package com.talvonia.colors.schedule.pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.activity.main.MainActivity;
import com.talvonia.colors.activity.schedule.ScheduleActivity;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.fragment.PatternFactory;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.state.ScheduleStore;
import com.text.drawable.color.ColorGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchedulePatternFragmentTest {

    /**
     * Command codes used as keys for device.awaitData; RENAME_ITEM and DELETE_ITEM are swipe menu
     * positions that swipeAndTap turns into x coordinates.
     */
    private static final int APPLY = 0x03;
    private static final int DELETE = 0x04;
    private static final int UPDATE = 0x05;
    private static final int RENAME_ITEM = 0;
    private static final int DELETE_ITEM = 1;

    private DeviceStandIn device;
    private Application app;
    private FragmentActivity activity;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        app = Host.wifiConnected();
        PatternStore.clearAll();
        ScheduleStore.reset();
        AppState.setLoggedIn(false);
        PatternFactory.clearCache();
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        device.addPattern(3, "Waves", 1);
        device.addPattern(8, "Aurora", 2);
        WifiService service = Robolectric.setupService(WifiService.class);
        service.onBind(new Intent());
        DeviceController.getInstance().setWifiService(service);
    }

    @After
    public void stop() {
        DeviceController.release();
        SocketClient.destroy();
        device.close();
    }

    /** Enters the main screen, which syncs from the device, and opens the schedule tab. */
    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(AppState::isLoggedIn));
        activity.findViewById(R.id.id_hm_bt_schedule_lo).performClick();
        idle();
        list = activity.findViewById(R.id.id_sd_pattern_list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls through Host.idleUntil, advancing the main looper 50 ms before each check so posted
     * work can run between polls.
     */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Host.idleUntil(() -> {
            idle();
            return condition.getAsBoolean();
        }, 3000);
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            // A position with no laid-out view yields null, so comparing against an expected list
            // fails instead of throwing.
            names.add(row == null ? null : ((TextView) row.findViewById(R.id.id_pattern_name)).getText().toString().trim());
        }
        return names;
    }

    private View row(int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** One step of a finger on the view, then 50 ms pass. */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Drags the row to the left, then taps the uncovered menu item. */
    private AlertDialog swipeAndTap(int position, int item) {
        View row = row(position);
        // Starts 10 px inside the row's right edge at its vertical centre; ten 25 px moves and the
        // release at x - 250 drag it 250 px left.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getRight() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x - step * 25, y);
        }
        touch(list, MotionEvent.ACTION_UP, x - 250, y);
        int width = app.getResources().getDimensionPixelSize(R.dimen.item_swipe_width);
        // Menu items are width wide and end at the row's right edge: item 0 is centred at right -
        // 1.5 * width, item 1 at right - 0.5 * width.
        float itemX = row.getRight() - (2 - item) * width + width / 2f;
        touch(list, MotionEvent.ACTION_DOWN, itemX, y);
        touch(list, MotionEvent.ACTION_UP, itemX, y);
        idle();
        // After the tap the row must be back at rest, with no translation left from the swipe.
        assertEquals(0f, row.getTranslationX(), 0f);
        // If the tap opened no dialog this is still the previous one, which the refused-delete
        // test compares by identity.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void rename(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.id_name_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String toast() {
        // String.valueOf turns a missing toast into "null", so equality checks fail rather than
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listShowsTheSyncedPatternsEachWithItsPortrait() throws Exception {
        open();
        // Patterns were added as Waves (id 3) then Aurora (id 8) but show in name order, so row 1
        // is Waves.
        assertEquals(Arrays.asList("Aurora", "Waves"), rowNames());

        ImageView portrait = row(1).findViewById(R.id.id_portrait_view);
        Bitmap bitmap = Bitmap.createBitmap(portrait.getWidth(), portrait.getHeight(), Bitmap.Config.ARGB_8888);
        portrait.draw(new Canvas(bitmap));
        // Samples the portrait's centre column a sixth of the way down, which must be the MATERIAL
        // colour for the name at store position 1, while the top-left corner pixel stays fully
        // transparent (0).
        assertEquals(ColorGenerator.MATERIAL.getColor(PatternStore.getPatternAt(1).getName()), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 6));
        assertEquals(0, bitmap.getPixel(0, 0));
    }

    @Test
    public void aTapAppliesThePatternOnTheDeviceOnce() throws Exception {
        open();
        row(1).performClick();
        assertArrayEquals(new byte[]{3}, device.awaitData(APPLY, 3000));
        assertEquals(3, device.getCurrentPattern());

        row(1).performClick();
        // A second tap on the current pattern must send nothing within 600 ms.
        assertNull(device.awaitData(APPLY, 600));
    }

    @Test
    public void swipeRenameRenamesOnTheDeviceAndInTheList() throws Exception {
        open();
        // Row 0 is Aurora (id 8), and the rename dialog opens pre-filled with its name.
        AlertDialog dialog = swipeAndTap(0, RENAME_ITEM);
        assertEquals("Aurora", ((EditText) dialog.findViewById(R.id.id_name_edit)).getText().toString());
        rename(dialog, "Zulu");

        assertNotNull(device.awaitData(UPDATE, 3000));
        assertEquals("Zulu", device.patternName(8));
        // Zulu sorts after Waves, so the two rows swap places once the rename lands.
        assertTrue(await(() -> Arrays.asList("Waves", "Zulu").equals(rowNames())));
        assertEquals(app.getString(R.string.str_update_successfully), toast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameRefusesAnEmptyOrOverLongNameAndKeepsTheDialogOpen() throws Exception {
        open();
        AlertDialog dialog = swipeAndTap(1, RENAME_ITEM);
        // A blank name counts as too short and a 26-letter one as too long; both keep the dialog
        // open and send no update.
        rename(dialog, "   ");
        assertEquals(app.getString(R.string.str_tip_for_name_min_limit), toast());
        rename(dialog, "abcdefghijklmnopqrstuvwxyz");
        assertEquals(app.getString(R.string.str_tip_for_name_max_limit), toast());
        assertTrue(dialog.isShowing());
        assertNull(device.awaitData(UPDATE, 600));

        // Twenty-five letters are accepted and stored on Waves, id 3.
        rename(dialog, "abcdefghijklmnopqrstuvwxy");
        assertNotNull(device.awaitData(UPDATE, 3000));
        assertEquals("abcdefghijklmnopqrstuvwxy", device.patternName(3));
    }

    @Test
    public void swipeDeleteAfterConfirmationDeletesOnTheDeviceAndFromTheList() throws Exception {
        device.addPattern(9, "Zen", 2);
        open();
        // Zen (id 9) is made current first so the end of the test can show the selection follows
        // it when rows shift up.
        row(2).performClick();
        idle();
        assertArrayEquals(new byte[]{9}, device.awaitData(APPLY, 3000));
        AlertDialog dialog = swipeAndTap(0, DELETE_ITEM);
        // No delete may be sent until the confirmation's positive button is pressed.
        assertNull(device.awaitData(DELETE, 300));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertArrayEquals(new byte[]{8}, device.awaitData(DELETE, 3000));
        assertFalse(device.patternIds().contains(8));
        assertTrue(await(() -> Arrays.asList("Waves", "Zen").equals(rowNames())));
        assertEquals(app.getString(R.string.str_delete_successfully), toast());
        // Zen, moved up a row, is still the selected one: tapping it again sends nothing
        row(1).performClick();
        assertNull(device.awaitData(APPLY, 600));
    }

    @Test
    public void deleteIsRefusedForAPatternAScheduleUsesAndForTheLastCustomPattern() throws Exception {
        // Registered before open() so the data synced on entry includes this calendar event.
        device.addCalendarEvent(new byte[]{1, 3, 5, 1, 5, 3, 19, 0, 23, 30});
        open();
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting row 1 (Waves) must open no dialog, so the latest dialog is the same object as
        // before the swipe.
        assertSame(before, swipeAndTap(1, DELETE_ITEM));
        assertEquals(app.getString(R.string.str_can_not_delete), toast());

        // Aurora, the only pattern added with 2 as its third argument, gets a confirmation, but
        // confirming shows the retain toast, sends no delete and keeps both rows.
        swipeAndTap(0, DELETE_ITEM).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> app.getString(R.string.str_min_retain_custom).equals(toast())));
        assertNull(device.awaitData(DELETE, 600));
        assertEquals(Arrays.asList("Aurora", "Waves"), rowNames());
    }

    @Test
    public void aDeviceThatIsGoneFailsDeleteAndRenameAndTheRowsStay() throws Exception {
        device.addPattern(9, "Zen", 2);
        open();
        device.close();
        SocketClient.destroy();

        // Row 2 is Zen; the failed request must show the delete-failure toast and leave all three
        // rows.
        swipeAndTap(2, DELETE_ITEM).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> app.getString(R.string.str_failed_to_delete).equals(toast())));
        assertEquals(Arrays.asList("Aurora", "Waves", "Zen"), rowNames());

        rename(swipeAndTap(2, RENAME_ITEM), "Comet");
        assertTrue(await(() -> app.getString(R.string.str_failed_to_save).equals(toast())));
        // The store still holds all three patterns after the failed rename.
        assertEquals(3, PatternStore.getPatterns().size());
    }

    @Test
    public void pullToRefreshShowsThePatternsSyncedSince() throws Exception {
        open();
        device.addPattern(12, "Comet", 2);
        // Comet reaches the store through a direct sync before the pull, so the pull itself has to
        // make it appear.
        assertTrue(DeviceController.getInstance().syncData(app));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.id_pattern_list_refresh);
        float x = refresh.getWidth() / 2f;
        // Drags from y = 20 down in ten 30 px steps and releases at 320, a 300 px pull.
        touch(refresh, MotionEvent.ACTION_DOWN, x, 20);
        for (int step = 1; step <= 10; step++) {
            touch(refresh, MotionEvent.ACTION_MOVE, x, 20 + step * 30);
        }
        touch(refresh, MotionEvent.ACTION_UP, x, 320);
        assertTrue(refresh.isRefreshing());
        // Robolectric runs the spinner's animation but not View.onAnimationEnd, which ends a pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Skips the RecyclerView so only the other children, the spinner among them, get the
        // missed callback.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (!(refresh.getChildAt(i) instanceof RecyclerView)) {
                ReflectionHelpers.callInstanceMethod(refresh.getChildAt(i), "onAnimationEnd");
            }
        }

        assertTrue(await(() -> Arrays.asList("Aurora", "Comet", "Waves").equals(rowNames())));
        // The refreshing indicator must also clear once the list has updated.
        assertTrue(await(() -> !refresh.isRefreshing()));
    }

    @Test
    public void theCalendarButtonOpensTheScheduleScreen() throws Exception {
        open();
        activity.findViewById(R.id.id_btn_schedule_date).performClick();
        // Robolectric records started intents instead of launching them; the next one must target
        // ScheduleActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), started.getComponent().getClassName());
    }
}
