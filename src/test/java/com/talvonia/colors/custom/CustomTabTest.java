/*
 * Runs the main screen's custom tab under Robolectric against a DeviceStandIn on the access-point
 * address, and checks the frames user actions send (the live custom strip, a solid colour, pattern
 * create and update) along with the colours stored in the greenDAO table and the state of the
 * views. Setup syncs the device into PatternStore and sets the logged-in flag before any activity
 * exists. open waits for the preset tab's frame, then switches tabs and waits for the first custom
 * frame, so the frames a test awaits come from its own actions. Teardown waits for the device to
 * stop receiving before releasing the shared singletons; the last tests check widget rules on
 * freshly built views.
 */
package com.talvonia.colors.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.jaredrummler.materialspinner.SpinnerBaseAdapter;
import com.spled.talvonia.R;
import com.talvonia.colors.Host;
import com.talvonia.colors.activity.main.MainActivity;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DatabaseHolder;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.SocketClient;
import com.talvonia.colors.constant.PatternConstants;
import com.talvonia.colors.entity.CustomColor;
import com.talvonia.colors.fragment.PatternFactory;
import com.talvonia.colors.greendao.CustomColorDao;
import com.talvonia.colors.service.WifiService;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.state.PatternStore;
import com.talvonia.colors.view.BottomNavView;
import com.talvonia.colors.view.ClearEditText;
import com.talvonia.colors.view.ColorCountBlock;
import com.talvonia.colors.view.DesiredPatternLayout;
import com.talvonia.colors.view.DraggableColorLayout;
import com.talvonia.colors.view.MySeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import standin.DeviceStandIn;

/**
 * The custom tab's jobs against the device stand-in: favourites Ocean (id 9) and Sunset (id 5)
 * and the preset Rainbow (id 2) are on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomTabTest {

    /**
     * Payload offsets used below for CUSTOM: 0 effect, 1 speed, 2 brightness, 3 to 9 the seven
     * block counts, then three RGB bytes per block from 10.
     */
    static final int CUSTOM = 0x13, SOLID = 0x14, UPDATE = 0x05, CREATE = 0x06, PRESET = 0x0A;
    /**
     * Ten seconds covers the send queue's delays and the other threads' replies.
     */
    static final long WAIT = 10000;

    DeviceStandIn device;
    MainActivity activity;
    CustomFragment fragment;

    @Before
    public void start() throws Exception {
        Host.wifiConnected();
        PatternStore.clearAll();
        AppState.reset();
        DeviceSettings.reset();
        device = DeviceStandIn.start(DeviceController.AP_ADDRESS);
        device.addPattern(9, "Ocean", 2);
        device.addPattern(5, "Sunset", 2);
        device.addPattern(2, "Rainbow", 1);
        WifiService service = Robolectric.setupService(WifiService.class);
        service.onBind(new Intent());
        DeviceController.getInstance().setWifiService(service);
        // The main screen's own sync is MainActivityTest's; here the patterns are synced beforehand.
        assertTrue(DeviceController.getInstance().syncData(RuntimeEnvironment.getApplication()));
        AppState.setLoggedIn(true);
    }

    /**
     * Frames still on their way (the queue sends each after 200 ms) reach this test's device, not
     * the next test's.
     */
    @After
    public void stop() throws InterruptedException {
        // The frame count is read every 400 ms until two reads agree or the deadline passes.
        long deadline = System.currentTimeMillis() + WAIT;
        int n;
        do {
            n = device.frames().size();
            Thread.sleep(400);
        } while (n != device.frames().size() && System.currentTimeMillis() < deadline);
        DeviceController.release();
        SocketClient.destroy();
        device.close();
    }

    /**
     * Opens the main screen, then the custom tab; waits until the favourites show and the device
     * got the first one.
     */
    void open() throws Exception {
        // Clearing the cache makes a second open in the same test build a new fragment that reads
        // the colour table again.
        PatternFactory.clearCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preset tab shows first and sends its preset.
        assertNotNull(device.awaitData(PRESET, WAIT));
        activity.findViewById(R.id.id_hm_bt_custom_lo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is the custom tab's fragment in the factory.
        fragment = (CustomFragment) PatternFactory.getFragment(2);
        // Ocean is the first favourite, so its name in the spinner means the favourites have
        // loaded.
        assertTrue(Host.idleUntil(() -> "Ocean".equals(text(patterns())), WAIT));
        assertNotNull(device.awaitData(CUSTOM, WAIT));
    }

    BottomNavView nav() {
        return activity.findViewById(R.id.id_main_bot);
    }

    /** Names synced from the device keep their padding as NULs, which trim drops. */
    static String text(TextView view) {
        return view.getText().toString().trim();
    }

    MaterialSpinner patterns() {
        return fragment.getView().findViewById(R.id.id_preset_pattern);
    }

    <T extends View> T find(int id) {
        return fragment.getView().findViewById(id);
    }

    /** Opens the spinner's dropdown and clicks the row that shows text. */
    static void pick(MaterialSpinner spinner, String text) {
        spinner.performClick();
        // The dropdown is a PopupWindow whose content is a ListView, and performItemClick selects
        // the matching row by position.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString().trim())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y, long downTime) {
        // The event time is now while the down time is kept, so a move or up belongs to the same
        // gesture; each event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Long-presses swatch index (11 and on are the custom colours) in the colour grid. */
    void longPressSwatch(int index) {
        // Grid child index + 1 holds swatch index, so longPressSwatch(13) acts on child 14, which
        // is custom colour 2 and row 3 of the table.
        ViewGroup colors = find(R.id.id_colors_lo);
        Rect r = new Rect();
        colors.getChildAt(index + 1).getHitRect(r);
        View seq = find(R.id.id_ctm_seg_lo);
        // Touches go to the segment layout, so the swatch centre is shifted by the grid's offset
        // within it.
        float x = colors.getLeft() + r.centerX(), y = colors.getTop() + r.centerY();
        long down = SystemClock.uptimeMillis();
        touch(seq, MotionEvent.ACTION_DOWN, x, y, down);
        // Holding for a second is longer than the platform's long-press timeout, so the down is
        // taken as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(seq, MotionEvent.ACTION_UP, x, y, down);
    }

    /** The centre of view in the coordinates of ancestor. */
    static float[] centre(View view, View ancestor) {
        int[] a = new int[2], v = new int[2];
        ancestor.getLocationInWindow(a);
        view.getLocationInWindow(v);
        // The difference between the two window locations plus half the view's size gives the
        // centre relative to the ancestor.
        return new float[]{v[0] - a[0] + view.getWidth() / 2f, v[1] - a[1] + view.getHeight() / 2f};
    }

    void editCount(int block, int count) {
        // Tapping a block opens the count dialog, and OK applies the typed count.
        desiredBlock(block).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.id_edit_count, String.valueOf(count));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The bottom bar's save, then one of the two ways to save. */
    void saveWith(int button) {
        activity.findViewById(R.id.id_save_lo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bottom bar's save opens a choice dialog, and button picks overwrite or save-as.
        dialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean toasted(String text) throws InterruptedException {
        return Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT);
    }

    ColorCountBlock desiredBlock(int index) {
        return (ColorCountBlock) ((ViewGroup) find(R.id.id_desired_lo)).getChildAt(index);
    }

    /** Touches a bar at its start (false) or its end (true); its height is the thumb's diameter. */
    static void touchBar(MySeekBar bar, boolean end) {
        long down = SystemClock.uptimeMillis();
        // Touching one radius from either edge lands on the thumb's centre at its minimum or
        // maximum position.
        float r = bar.getHeight() / 2f, x = end ? bar.getWidth() - r : r;
        touch(bar, MotionEvent.ACTION_DOWN, x, r, down);
        touch(bar, MotionEvent.ACTION_UP, x, r, down);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstOpeningStoresThePresetColoursAndShowsTheFavouritesFromTheDevice() throws Exception {
        open();
        List<CustomColor> stored = DatabaseHolder.getDaoSession().getCustomColorDao()
                .queryBuilder().orderAsc(CustomColorDao.Properties.Id).list();
        // The first opening stores one row per preset colour.
        assertEquals(PatternConstants.presetColors.length, stored.size());
        assertEquals(PatternConstants.presetColors[2], stored.get(2).getColor());
        ViewGroup colors = find(R.id.id_colors_lo);
        // Child 12 is the first custom swatch, which starts out as preset colour 0.
        assertEquals(PatternConstants.presetColors[0], ((ColorCountBlock) colors.getChildAt(12)).getColor());
        pick(patterns(), "Sunset");
        assertEquals("Sunset", text(patterns()));
        // Sunset's seventh block comes from the device with count 4 and red.
        assertEquals(4, desiredBlock(6).getCount());
        assertEquals(Color.RED, desiredBlock(6).getColor());
    }

    @Test
    public void pickingAnEffectSendsItWithTheFavourite() throws Exception {
        open();
        pick(find(R.id.id_features), "STROBE");
        byte[] sent = device.awaitData(CUSTOM, WAIT);
        // STROBE is sent as effect 5, and block 0 keeps its count of 4.
        assertEquals(5, sent[0]);
        assertEquals(4, sent[3]);
    }

    @Test
    public void aBlocksColourCountOver30IsRefused() throws Exception {
        open();
        desiredBlock(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty count keeps the dialog open and shows no toast.
        type(R.id.id_edit_count, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
        // 31 is over the limit: the dialog stays open and a toast explains why.
        type(R.id.id_edit_count, "31");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        assertEquals("the amount of pixels should not more than 30", ShadowToast.getTextOfLatestToast());
        type(R.id.id_edit_count, "30");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertEquals(30, desiredBlock(2).getCount());
        // The accepted 30 is the third block's count, at offset 3 + 2.
        assertEquals(30, device.awaitData(CUSTOM, WAIT)[3 + 2]);
    }

    @Test
    public void aColourFromThePickerShowsLiveAndTheSwatchKeepsItOnOk() throws Exception {
        open();
        longPressSwatch(13);
        assertTrue(dialog().isShowing());
        // Opening the colour dialog sends the swatch's colour as a solid frame.
        assertNotNull(device.awaitData(SOLID, WAIT));
        ViewGroup picker = (ViewGroup) dialog().findViewById(R.id.id_edit_color);
        View hue = picker.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // A tap 34% along the hue bar picks a new colour; the test reads it back from the frame
        // rather than fixing its value.
        touch(hue, MotionEvent.ACTION_DOWN, hue.getWidth() * 0.34f, hue.getHeight() / 2f, down);
        touch(hue, MotionEvent.ACTION_UP, hue.getWidth() * 0.34f, hue.getHeight() / 2f, down);
        byte[] live = device.awaitData(SOLID, WAIT);
        // Solid payloads start with red, green and blue.
        int shown = Color.rgb(live[0] & 0xFF, live[1] & 0xFF, live[2] & 0xFF);
        assertEquals(String.valueOf(Color.green(shown)), text(dialog().findViewById(R.id.id_green_value)));
        press(DialogInterface.BUTTON_POSITIVE);
        ViewGroup colors = find(R.id.id_colors_lo);
        assertEquals(shown, ((ColorCountBlock) colors.getChildAt(14)).getColor());
        assertNotNull("the favourite comes back on the device", device.awaitData(CUSTOM, WAIT));
        CustomColorDao dao = DatabaseHolder.getDaoSession().getCustomColorDao();
        // The colour is written to the table on another thread; row 3 is custom colour 2.
        assertTrue(Host.idleUntil(() -> dao.load(3L).getColor() == shown, WAIT));
    }

    @Test
    public void brightnessAndSpeedBarsSendTheirValues() throws Exception {
        open();
        touchBar(find(R.id.id_gp_brightness), true);
        // Touching the end of the brightness bar sends 255 at offset 2.
        assertEquals((byte) 255, device.awaitData(CUSTOM, WAIT)[2]);
        touchBar(find(R.id.id_gp_speed), false);
        byte[] sent = device.awaitData(CUSTOM, WAIT);
        // The start of the speed bar sends 1, and the brightness set before stays 255.
        assertEquals(1, sent[1]);
        assertEquals((byte) 255, sent[2]);
    }

    @Test
    public void savingOverwritesTheFavouriteOrAddsOneByName() throws Exception {
        open();
        editCount(0, 7);
        assertNotNull(device.awaitData(CUSTOM, WAIT));
        // An unsaved edit brings up the save and cancel bar.
        assertTrue(nav().isOptionBarShown());
        saveWith(R.id.id_cover_btn);
        byte[] updated = device.awaitData(UPDATE, WAIT);
        // Overwrite updates the current favourite, Ocean (id 9), and the edited count is at offset
        // 30 in the pattern payload.
        assertEquals(9, updated[0]);
        assertEquals(7, updated[30]);
        assertTrue(toasted("Saved"));

        saveWith(R.id.id_save_as_btn);
        type(R.id.id_name_edit, "Dusk");
        press(DialogInterface.BUTTON_POSITIVE);
        byte[] created = device.awaitData(CREATE, WAIT);
        // Save-as creates a pattern under a new id; the device keeps the name sent with it.
        assertEquals("Dusk", device.patternName(created[0]));
        assertEquals(7, created[30]);
        assertTrue(Host.idleUntil(() -> "Dusk".equals(text(patterns())), WAIT));
    }

    @Test
    public void cancelRestoresTheFavourite() throws Exception {
        open();
        pick(find(R.id.id_features), "STROBE");
        assertNotNull(device.awaitData(CUSTOM, WAIT));
        editCount(0, 9);
        assertEquals(9, device.awaitData(CUSTOM, WAIT)[3]);
        assertTrue(nav().isOptionBarShown());
        activity.findViewById(R.id.id_cancel_lo).performClick();
        // Cancel puts back Ocean's count of 4 and its CHASE FORWARD effect.
        assertEquals(4, desiredBlock(0).getCount());
        assertEquals("CHASE FORWARD", text(find(R.id.id_features)));
        byte[] restored = device.awaitData(CUSTOM, WAIT);
        // The restored favourite is sent again with effect 1 and count 4.
        assertEquals(1, restored[0]);
        assertEquals(4, restored[3]);
    }

    @Test
    public void aFavouriteIsAddedByNameFromTheDefaults() throws Exception {
        open();
        // the main thread is still reading the favourites while the worker adds the new one
        Iterator<?> reading = fragment.getPresenter().getFavoriteList().iterator();
        // next() after the worker's add succeeds only if the favourites list's iterators are not
        // fail-fast, as ArrayList's are.
        reading.next();
        pick(patterns(), "Custom");
        type(R.id.id_name_edit, "Garden");
        press(DialogInterface.BUTTON_POSITIVE);
        byte[] created = device.awaitData(CREATE, WAIT);
        assertNotNull(reading.next());
        assertEquals("Garden", device.patternName(created[0]));
        assertEquals(2, created[26]);
        assertEquals(-1, created[37]);
        assertEquals(0, created[38]);
        assertEquals(-1, created[41]);
        assertTrue(Host.idleUntil(() -> "Garden".equals(text(patterns())), WAIT));
        // The strip plays the new favourite: the defaults' counts and colours, not Ocean's.
        byte[] blocks = {1, 1, 1, 1, 1, 1, 1, -1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, 0, 0, -1, -1, -1, 0, -1, -1, -1, -1};
        // Frame bytes 7 to 34 are payload offsets 3 to 30: seven counts of 1, then seven RGB
        // triples from the defaults.
        assertTrue(Host.idleUntil(() -> device.frames().stream().filter(f -> f[1] == CUSTOM).reduce((a, b) -> b)
                .map(f -> Arrays.equals(blocks, Arrays.copyOfRange(f, 7, 35))).orElse(false), WAIT));
    }

    // ----- the rules the jobs rest on -----

    @Test
    public void laterOpeningsShowTheStoredColoursNotThePresets() throws Exception {
        open();
        // Row 1 is the first custom colour; the reopened fragment has to show the stored value,
        // not the preset.
        DatabaseHolder.getDaoSession().getCustomColorDao().update(new CustomColor(1, 0xFF123456));
        open();
        ViewGroup colors = find(R.id.id_colors_lo);
        assertEquals(0xFF123456, ((ColorCountBlock) colors.getChildAt(12)).getColor());
        // The row count stays 10, so a later opening does not insert the presets again.
        assertEquals(10, DatabaseHolder.getDaoSession().getCustomColorDao().count());
    }

    @Test
    public void rgbValuesOutside0To255AreFlaggedAndPreviewedAsFull() throws Exception {
        open();
        longPressSwatch(11);
        assertNotNull(device.awaitData(SOLID, WAIT));
        View redError = dialog().findViewById(R.id.id_red_error);
        // 300 is out of range: the error shows and the preview is sent as 255.
        type(R.id.id_red_value, "300");
        assertEquals(View.VISIBLE, redError.getVisibility());
        assertEquals((byte) 255, device.awaitData(SOLID, WAIT)[0]);
        // An empty field counts as invalid too and is previewed as 255.
        type(R.id.id_red_value, "");
        assertEquals(View.VISIBLE, redError.getVisibility());
        assertEquals((byte) 255, device.awaitData(SOLID, WAIT)[0]);
        // A valid 12 hides the error and is sent as typed.
        type(R.id.id_red_value, "12");
        assertEquals(View.GONE, redError.getVisibility());
        assertEquals(12, device.awaitData(SOLID, WAIT)[0]);
    }

    @Test
    public void droppingASwatchOnAPatternBlockSendsItsColour() throws Exception {
        open();
        View seq = find(R.id.id_ctm_seg_lo);
        // Child 2 is swatch 1, GREEN, and it is dragged onto block 3.
        float[] from = centre(((ViewGroup) find(R.id.id_colors_lo)).getChildAt(2), seq);
        float[] to = centre(desiredBlock(3), seq);
        long down = SystemClock.uptimeMillis();
        touch(seq, MotionEvent.ACTION_DOWN, from[0], from[1], down);
        touch(seq, MotionEvent.ACTION_MOVE, to[0], to[1], down);
        touch(seq, MotionEvent.ACTION_UP, to[0], to[1], down);
        assertEquals(Color.GREEN, desiredBlock(3).getColor());
        byte[] sent = device.awaitData(CUSTOM, WAIT);
        // Block 3's colour starts at 10 + 3 × 3, so red is 0 and green is 255.
        assertEquals(0, sent[10 + 9]);
        assertEquals(-1, sent[10 + 9 + 1]);
    }

    @Test
    public void namesMustBeGivenAndShortAndTheDeviceHoldsAtMost30Patterns() throws Exception {
        // Ids 10 to 36 add 27 patterns to the three seeded ones, which fills the device's 30.
        for (int id = 10; id < 37; id++) {
            device.addPattern(id, "P" + id, 1);
        }
        assertTrue(DeviceController.getInstance().syncData(RuntimeEnvironment.getApplication()));
        open();
        saveWith(R.id.id_save_as_btn);
        type(R.id.id_name_edit, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted("Please enter a name"));
        // 26 characters is too long, while the 25 below pass the name check and reach the limit
        // check.
        type(R.id.id_name_edit, "abcdefghijklmnopqrstuvwxyz");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted("The name is too long"));
        type(R.id.id_name_edit, "abcdefghijklmnopqrstuvwxy");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted("At most 30 patterns can be saved"));

        // The Custom entry has a check of its own, with a single message for empty or long names.
        pick(patterns(), "Custom");
        type(R.id.id_name_edit, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted("The name must not be empty or too long"));
        type(R.id.id_name_edit, "Garden");
        ShadowToast.reset();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted("At most 30 patterns can be saved"));
        // The full device gets no CREATE, and the name dialog closes anyway.
        assertNull(device.awaitData(CREATE, 1000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTapOnTheSaturationOrTheValueTrackSendsAndShowsTheNewColour() throws Exception {
        open();
        longPressSwatch(13);
        byte[] last = device.awaitData(SOLID, WAIT);
        ViewGroup picker = (ViewGroup) dialog().findViewById(R.id.id_edit_color);
        for (int bar = 1; bar <= 2; bar++) {
            View track = picker.getChildAt(bar);
            long down = SystemClock.uptimeMillis();
            // Children 1 and 2 of the picker are the saturation and value tracks; a tap at 80%
            // must change the sent colour and update the red field.
            touch(track, MotionEvent.ACTION_DOWN, track.getWidth() * 0.8f, track.getHeight() / 2f, down);
            touch(track, MotionEvent.ACTION_UP, track.getWidth() * 0.8f, track.getHeight() / 2f, down);
            byte[] live = device.awaitData(SOLID, WAIT);
            assertNotNull("the tap is sent", live);
            assertFalse(Arrays.equals(last, live));
            assertEquals(String.valueOf(live[0] & 0xFF), text(dialog().findViewById(R.id.id_red_value)));
            last = live;
        }
    }

    @Test
    public void aFieldsFirstEditIsReported() {
        ClearEditText field = new ClearEditText(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        // The listener sees each text change.
        field.setOnTextChangedListener(t -> seen.add(t.toString()));
        field.setText("12");
        // The first setText is reported exactly once.
        assertEquals(Arrays.asList("12"), seen);
    }

    /** The dropdown hides the selected entry only with the hint on and more than one item. */
    @Test
    public void aWrappedAdapterHidesTheSelectedEntryOnlyWithTheHint() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // AdapterWrapper is not public, so it is built through reflection.
        Constructor<?> wrap = Class.forName("com.jaredrummler.materialspinner.AdapterWrapper")
                .getDeclaredConstructor(Context.class, ListAdapter.class);
        wrap.setAccessible(true);
        SpinnerBaseAdapter<?> one = (SpinnerBaseAdapter<?>) wrap.newInstance(app, new ArrayAdapter<>(app, 0, Arrays.asList("Ocean")));
        // With a single item nothing is hidden, even though index 0 is selected.
        assertEquals(Arrays.asList("Ocean"), one.getItems());
        SpinnerBaseAdapter<?> three = (SpinnerBaseAdapter<?>) wrap.newInstance(app, new ArrayAdapter<>(app, 0, Arrays.asList("a", "b", "c")));
        three.setSelectedIndex(1);
        // With three items and the hint on, the selected entry "b" is left out.
        assertEquals(Arrays.asList("a", "c"), three.getItems());
        three.setHintDisabled(true);
        // Turning the hint off shows every item again.
        assertEquals(Arrays.asList("a", "b", "c"), three.getItems());
    }

    @Test
    public void theColourGridsKeepToTheirPadding() {
        Context app = RuntimeEnvironment.getApplication();
        DesiredPatternLayout desired = new DesiredPatternLayout(app);
        desired.setPaddingRelative(100, 0, 0, 0);
        desired.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Block 0's left edge is 100 + (900 − 329 − 168) / 2 = 100 + 201 = 301.
        desired.layout(0, 0, 1000, 100);
        // Seven 47 px blocks with 28 px gaps, centred in the 900 px after the start padding.
        assertEquals(100 + (900 - 7 * 47 - 6 * 28) / 2, desired.getChildAt(0).getLeft());
        DraggableColorLayout colors = new DraggableColorLayout(app);
        colors.setPadding(0, 20, 0, 0);
        colors.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
        // Child 21 is the last swatch, and its bottom must be 200. The call that follows passes
        // index 10, one past the ten custom swatches, and must return without throwing.
        colors.layout(0, 0, 1000, 220);
        // The last row ends one 20 px gap above the bottom.
        assertEquals(200, colors.getChildAt(21).getBottom());
        // There are ten custom swatches, so 10 is past the last.
        colors.setSwatchColor(10, Color.RED);
    }
}
