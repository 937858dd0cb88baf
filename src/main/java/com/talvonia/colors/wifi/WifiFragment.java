/*
 * Shows the Wi-Fi devices found on the local network and lets the user rescan by pulling down,
 * connect by tapping a row, switch power, rename a device through a long-press popup, and set
 * pixel count, RGB order and IC model. getPresenter creates the presenter lazily, and its
 * constructor hands itself back through onResult. The presenter reports scans through the
 * DeviceListView registered in initDeviceList and reports connection and progress through the
 * WifiView methods. Settings live in the static DeviceSettings and AppState, and the fragment
 * redraws them in updateSettingsView. Views are bound in onCreateView, wired in onActivityCreated,
 * and checked again on each onResume.
 */
package com.talvonia.colors.wifi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aigestudio.wheelpicker.WheelPicker;
import com.common.dialog.core.CommonDialog;
import com.popup.anchor.AnchorPopup;
import com.spled.talvonia.R;
import com.talvonia.colors.activity.NetworkConfigActivity;
import com.talvonia.colors.activity.main.MainActivity;
import com.talvonia.colors.adapter.DeviceAdapter;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.ProgressDialogHelper;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.comm.WifiBssidProvider;
import com.talvonia.colors.comm.WifiHelper;
import com.talvonia.colors.comm.WifiUtil;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.device.DeviceInfo;
import com.talvonia.colors.state.DeviceSettings;
import com.talvonia.colors.view.ClearEditText;
import com.talvonia.colors.view.MyLinearLayoutManager;
import com.wifi.config.task.ConfigListener;
import com.wifi.config.task.ConfigResult;

import lib.toast.styled.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the pull-to-refresh listener, the presenter's view and a DeviceSettings listener, so all
 * three routes end in this class's main-thread view updates.
 */
public class WifiFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, WifiContract.WifiView, DeviceSettings.SettingsListener {
    /**
     * Stays null until the presenter's constructor calls onResult, so any access should go through
     * getPresenter.
     */
    private WifiContract.WifiPresenter presenter;
    private RecyclerView deviceList;
    private DeviceAdapter deviceAdapter;

    private TextView pixelCountText;
    private View pixelCountButton;
    private AnchorPopup infoPopup;
    /**
     * Index of the long-pressed row; -1 means none. showPopup sets it and the popup's dismiss
     * listener resets it, so it is only meaningful while the popup is open.
     */
    private int selectedIndex = -1;
    private View addDeviceButton;
    private View scanTipView;
    private SwipeRefreshLayout refreshLayout;
    private View enterButton;

    private WifiBssidProvider bssidProvider;
    /**
     * Kept so checkLocationPermission does not stack a second prompt; both dialog buttons set it
     * back to null.
     */
    private CommonDialog permissionDialog;
    private View operationLayout;
    private TextView titleText;

    private TextView rgbText;
    private TextView icText;
    /**
     * RGB order labels indexed by DeviceSettings.getRgbOrder(); null until onActivityCreated loads
     * them.
     */
    private List<String> rgbOptions;
    /**
     * IC labels indexed by DeviceSettings.getIcModel(); also null until onActivityCreated.
     */
    private List<String> icOptions;

    /**
     * Forwards each ConfigResult to postWifiConnected, which moves the toast onto the main thread.
     */
    private ConfigListener wifiCallback = result -> WifiFragment.this.postWifiConnected(result);

    public WifiFragment() {

    }

    public static WifiFragment newInstance() {
        return new WifiFragment();
    }


    /**
     * Returns early when isAdded() is false, so the tip is only shown while that check holds.
     */
    private void showUnconnectedTip() {
        if (!isAdded()) {
            return;
        }

        // Resets the title to the unconnected text and hides the list behind the refresh spinner
        // until devices arrive.
        titleText.setText(getString(R.string.str_tip_unconnected));
        scanTipView.setVisibility(View.VISIBLE);
        showListLoading();
    }

    /**
     * Reverses showUnconnectedTip: hides the tip, shows the list again and stops the spinner.
     */
    private void hideUnconnectedTip() {
        scanTipView.setVisibility(View.GONE);
        hideListLoading();
    }

    /**
     * Checks the spinner state first, so calling this while a refresh is already running leaves
     * the spinner as it is.
     */
    private void showListLoading() {
        deviceList.setVisibility(View.GONE);
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    private void hideListLoading() {
        deviceList.setVisibility(View.VISIBLE);
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Needs the views bound in onCreateView. It is also where getPresenter first creates the
     * presenter, before the listener is registered with setView.
     */
    private void initDeviceList() {
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(
                appContext,
                MyLinearLayoutManager.VERTICAL,
                false
        );

        deviceList.setLayoutManager(layoutManager);
        // Presenter callbacks are posted to the main thread before they touch any view.
        getPresenter().setView(new WifiPresenter.DeviceListView() {
            @Override
            public void onScanStarted() {
                // A scan start shows the unconnected tip only in station mode; in other modes the
                // list is left as it is.
                if (AppState.isStationMode()) {
                    ThreadHelper.runOnMainThread(() -> onWifiUnconnected());
                }
            }

            @Override
            public void onDevicesFound(List<DeviceInfo> allDevices) {
                ThreadHelper.runOnMainThread(() -> onDeviceListLoaded(allDevices));
            }


            private void onWifiUnconnected() {
                showUnconnectedTip();
            }


            private void onDeviceListLoaded(List<DeviceInfo> devices) {
                hideListLoading();
                // In station mode, pull-to-refresh is enabled and the found devices are stored in
                // AppState. Otherwise refresh is disabled and the stored devices are cleared,
                // although the adapter still shows the list.
                if (AppState.isStationMode()) {
                    refreshLayout.setEnabled(true);
                    hideUnconnectedTip();
                    AppState.setDevices(devices);
                } else {
                    refreshLayout.setEnabled(false);
                    AppState.clearDevices();
                }

                // The adapter is built on the first result and refilled on later ones. onStopped
                // and onDestroy null it, so the next result builds a new adapter with its
                // listeners attached again.
                if (deviceAdapter == null) {
                    deviceAdapter = new DeviceAdapter(appContext, devices);
                    deviceList.setAdapter(deviceAdapter);
                    deviceAdapter.setItemListener(new DeviceAdapter.OnDeviceClickListener() {
                        @Override
                        public void onItemClick(int position, DeviceInfo device) {
                            // Connects by name and IP; the outcome comes back through
                            // onConnectResult.
                            getPresenter().connect(device.getDeviceName(), device.getIp());
                        }

                        @Override
                        public boolean onItemLongClick(View view, int position, DeviceInfo device) {
                            // Returning true consumes the long press, so the row's click does not
                            // also fire.
                            showPopup(view, position);
                            return true;
                        }
                    });

                    // Each power switch toggle goes through setPowerAndRefresh.
                    deviceAdapter.setCheckChangeListener((powerOn, device) -> setPowerAndRefresh(powerOn, device));
                } else {
                    deviceAdapter.replaceItems(devices);
                }
            }


            private void setPowerAndRefresh(boolean powerOn, DeviceInfo device) {
                // refreshAdapter runs only after the device confirms the power change.
                getPresenter().setPower(powerOn, () -> refreshAdapter());
            }


            private void refreshAdapter() {
                // Redraws the rows first, then the settings area, so both reflect the confirmed
                // power state.
                deviceAdapter.notifyDataSetChanged();
                updateSettingsView();
            }
        });

        pixelCountButton.setOnClickListener(v -> onPixelCountClick(v));
        addDeviceButton.setOnClickListener(v -> onAddDeviceClick(v));
        initInfoPopup();
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.global_main_color);
        // Hidden at start; showUnconnectedTip makes it visible when a station-mode scan begins.
        scanTipView.setVisibility(View.GONE);
        enterButton.setOnClickListener(v -> onEnterClick(v));

    }

    private void onEnterClick(View view) {
        openMainActivity();
    }

    private void onAddDeviceClick(View view) {
        openNetworkConfig();
    }

    private void onPixelCountClick(View view) {
        showPixelCountDialog();
    }

    private void onIcClick(View view) {
        showIcPicker();
    }

    private void onRgbClick(View view) {
        showRgbPicker();
    }

    /**
     * Opening the main screen requires the device to be powered on; otherwise a toast is shown and
     * nothing else happens.
     */
    private void openMainActivity() {
        if (!DeviceSettings.isPowerOn()) {
            ToastHelper.normal(appContext, R.string.tip_open_dev_first, Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (getActivity() != null) {
            Intent intent=new Intent(appContext, MainActivity.class);
            startActivity(intent);
            // Plays a slide transition instead of the default activity animation.
            getActivity().overridePendingTransition(R.anim.transition_anim_right_in, R.anim.transition_anim_right_out);
        }
    }

    private void showRgbPicker() {
        final FragmentActivity activity = getActivity();
        if (null==activity) {
            return;
        }

        if (!DeviceSettings.isPowerOn()) {
            ToastHelper.normal(appContext, R.string.tip_open_dev_first, Toast.LENGTH_SHORT, true).show();
            return;
        }

        // The RGB and IC pickers both inflate the same wheel picker layout.
        final View layout= View.inflate(appContext, R.layout.lo_popup_picker, null);
        final WheelPicker picker=layout.findViewById(R.id.id_wheel_picker);

        // With no negative handler this dialog relies on CommonDialog's default Cancel behaviour,
        // unlike the IC picker, which dismisses explicitly.
        new CommonDialog.Builder(activity).title("RGB Order")
                .customView(layout)
                .positiveText("OK").negativeText("Cancel").onPositive(dialog -> onRgbPicked(picker,dialog)).show();
        // Data and the selected position are set after show(); the selection comes from
        // DeviceSettings.getRgbOrder().
        picker.setData(this.rgbOptions);
        picker.setSelectedItemPosition(DeviceSettings.getRgbOrder());
    }


    /**
     * Same flow as showRgbPicker, with the IC option list. The Cancel button dismisses the dialog
     * explicitly.
     */
    private void showIcPicker() {
        final FragmentActivity activity = getActivity();
        if (null==activity) {
            return;
        }

        if (!DeviceSettings.isPowerOn()) {
            ToastHelper.normal(appContext, R.string.tip_open_dev_first, Toast.LENGTH_SHORT, true).show();
            return;
        }

        final View layout= View.inflate(appContext, R.layout.lo_popup_picker, null);
        final WheelPicker picker=layout.findViewById(R.id.id_wheel_picker);

        new CommonDialog.Builder(activity).title("IC")
                .customView(layout)
                .positiveText("OK").negativeText("Cancel").onPositive(dialog -> onIcPicked(picker,dialog)).onNegative(CommonDialog::dismiss).show();
        picker.setData(this.icOptions);
        // The IC selection is read from DeviceSettings.getIcModel(), the same field
        // updateSettingsView uses for the IC text.
        picker.setSelectedItemPosition(DeviceSettings.getIcModel());
    }

    /**
     * The popup is built once and reused. Its only button starts a rename, and dismissing it
     * clears selectedIndex.
     */
    private void initInfoPopup() {
        infoPopup = new AnchorPopup(getContext())
                .setContentView(R.layout.lo_net_info_change_ppw)
                .setAnimationStyle(R.style.CirclePopAnim)
                .setFocusable(true)
                .build();

        infoPopup.findViewById(R.id.id_btn_nc_change_name).setOnClickListener(v -> {
            onRenameClick(v);
        });

        infoPopup.setOnDismissListener(() -> clearSelection());
    }

    private void clearSelection() {
        selectedIndex = -1;
    }

    private void onRenameClick(View view) {
        renameSelected();
    }

    /**
     * Does nothing when no adapter exists or no item is found at selectedIndex.
     */
    private void renameSelected() {
        if (deviceAdapter == null) {
            return;
        }

        // getItemAt is called again below, so the item must not change between the two calls.
        if (deviceAdapter.getItemAt(selectedIndex) == null) {
            return;
        }

        DeviceInfo item = deviceAdapter.getItemAt(selectedIndex);
        // The item is read before this call because dismissing the popup runs clearSelection,
        // which sets selectedIndex to -1.
        infoPopup.dismiss();
        showRenameDialog(item.getDeviceName());
    }

    private void showPopup(View anchorView, int index) {
        // The index is stored before the popup opens, so renameSelected knows which row to rename;
        // the popup is placed below the row, 30 pixels up.
        selectedIndex = index;
        infoPopup.showAtAnchor(anchorView, AnchorPopup.Y_BELOW, 0, 0, -30);
    }

    /**
     * Only picker positions inside 0..size-1 are accepted. The position goes straight to the
     * device as the command parameter; for example, the third label gives CMD_SET_RGB_SEQ with 2.
     */
    private void onRgbPicked(WheelPicker picker, CommonDialog dialog) {
        int index = picker.getCurrentItemPosition();
        if (index <= -1 || index >= rgbOptions.size()) {
            return;
        }

        rgbText.setText(rgbOptions.get(index));
        getPresenter().sendCommand(DeviceCommand.CMD_SET_RGB_SEQ, index);
    }


    /**
     * Same bounds check as onRgbPicked. The chosen position is sent as the CMD_SET_IC_MODEL
     * parameter, and the IC label is updated first.
     */
    private void onIcPicked(WheelPicker picker,CommonDialog dialog) {
        int index = picker.getCurrentItemPosition();
        if (index <= -1 || index >= icOptions.size()) {
            return;
        }

        icText.setText(icOptions.get(index));
        getPresenter().sendCommand(DeviceCommand.CMD_SET_IC_MODEL, index);
    }

    /**
     * Requires a powered-on device and an attached activity. The dialog is not cancelable, so only
     * its buttons close it, and OK closes it only when onPixelCountConfirmed accepts the value.
     */
    private void showPixelCountDialog() {
        if (!DeviceSettings.isPowerOn()) {
            ToastHelper.normal(appContext, R.string.tip_open_dev_first, Toast.LENGTH_SHORT, true).show();
            return;
        }

         if (getActivity() == null) {
            ToastHelper.normal(appContext, R.string.tip_open_dev_first, Toast.LENGTH_SHORT, true).show();
            return;
        }

        String input = pixelCountText.getText().toString();
        if (getActivity() != null) {
            View view = View.inflate(appContext, R.layout.lo_popup_total_pixels, null);
            ClearEditText countInput = view.findViewById(R.id.id_edit_count);
            new CommonDialog.Builder(getActivity())
                    .title("Total pixels:")
                    .customView(view)
                    .positiveText("OK").negativeText("Cancel")
                    .cancelable(false)
                    .onPositive(dia -> onPixelCountConfirmed(countInput, dia))
                    .onNegative(CommonDialog::dismiss)
                    .show();

            // Prefills the current count from the label and puts the cursor at the end so the user
            // can edit it at once.
            countInput.setText(input);
            countInput.setSelection(countInput.length());
        }
    }

    /**
     * Stops at the permission check while the location prompt is pending. Otherwise it redraws the
     * settings, then stops if the controller has no Wi-Fi service.
     */
    private void checkWifiState() {
        if (!checkLocationPermission()) {
            return;
        }

        updateSettingsView();
        if (!DeviceController.getInstance().hasWifiService()) {
            return;
        }

        String lastSsid = AppState.getLastSsid();
        // Resets and rescans when no SSID is stored, when the current SSID differs from the
        // stored one, or when the controller is already marked ready.
        if (!InputChecker.isNotEmpty(lastSsid) || !lastSsid.equals(WifiUtil.getSsid(appContext)) || DeviceController.getInstance().isReady()) {
            // Clears the ready flag and both static stores, redraws with the defaults filled in by
            // updateSettingsView, and starts a fresh scan. For example, a stored SSID "A" and a
            // current SSID "B" take this path.
            DeviceController.getInstance().setReady(false);
            AppState.reset();
            DeviceSettings.reset();
            DeviceSettings.addListener(this);
            updateSettingsView();
            refreshDevices();
        }
    }

    /**
     * Returns true below Android M or when every permission is granted. Returns false when there
     * is no activity, when the prompt is already showing, or when the prompt has just been shown,
     * so callers stop until a later call finds the permission granted.
     */
    private boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        final FragmentActivity activity = getActivity();
        final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionList = null;
        if (null == activity) {
            return false;
        }

        if (permissionDialog != null && permissionDialog.isShowing()) {
            return false;
        }
        permissionList = null;

        // Collects only the permissions not yet granted; the prompt is shown only when this list
        // is non-empty.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) {

                if (null == permissionList) {
                    permissionList = new ArrayList<>();
                }
                permissionList.add(permission);
            }
        }

        if (null == permissionList || permissionList.isEmpty()) {
            return true;
        } else {
            final List<String> permissionFinalList = permissionList;
            permissionDialog = new CommonDialog.Builder(activity)
                    .title(R.string.str_tip)
                    .content(R.string.str_tip_open_gps)
                    .positiveText(getString(R.string.str_ok))
                    .negativeText(getString(R.string.str_cancel))
                    .onPositive(dialog -> requestLocationPermission(permissionFinalList, activity, dialog))
                    .onNegative(dialog -> exitOnCancel(activity, dialog))
                    .show();
        }

        return false;
    }

    private void requestLocationPermission(List<String> permissionList, FragmentActivity activity, CommonDialog dialog) {
        // Uses request code 1. onRequestPermissionsResult only passes the result to super, so the
        // next onResume re-checks the permission.
        ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), 1);
        permissionDialog = null;

    }

    /**
     * Declining leaves the screen through the activity's back handling, because scanning cannot go
     * ahead without location permission.
     */
    private void exitOnCancel(FragmentActivity activity, CommonDialog dialog) {
        activity.onBackPressed();
        permissionDialog = null;
    }


    /**
     * Setting up a new device requires Wi-Fi to be on; otherwise an info toast is shown.
     */
    private void openNetworkConfig() {
        if (!WifiHelper.getInstance().isWifiEnabled()) {
            ToastHelper.info(appContext, getString(R.string.str_tip_open_wifi), Toast.LENGTH_SHORT, true).show();
            return;
        }

        Intent intent = new Intent(appContext, NetworkConfigActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views and the RGB/IC click handlers here. Listeners that need the presenter
        // are set later in initDeviceList.
        View view = inflater.inflate(R.layout.lo_setting_auto_fm, container, false);
        deviceList = view.findViewById(R.id.id_st_wifi_list);
        refreshLayout = view.findViewById(R.id.id_wifi_list_refresh);
        pixelCountText = view.findViewById(R.id.id_st_total);
        pixelCountButton = view.findViewById(R.id.id_dot_count_lo);
        operationLayout = view.findViewById(R.id.id_st_dev_opr_lo);
        addDeviceButton = view.findViewById(R.id.id_st_add_sta_dev);
        scanTipView = view.findViewById(R.id.id_st_scan_lan_tip_lo);
        enterButton = view.findViewById(R.id.id_btn_enter);
        titleText = view.findViewById(R.id.id_title_text);
        rgbText = view.findViewById(R.id.id_st_rgb);
        icText = view.findViewById(R.id.id_st_ic);
        view.findViewById(R.id.id_rgb_lo).setOnClickListener(v -> onRgbClick(v));
        view.findViewById(R.id.id_ic_lo).setOnClickListener(v -> onIcClick(v));
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResult(WifiContract.WifiPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onConnectResult(String deviceIp, boolean result) {
        // Closes the dialog opened by showConnectProgress. On success the row with the matching IP
        // is selected; on failure any selection is cleared and a toast is shown.
        ProgressDialogHelper.dismiss();
        if (result) {
            if (deviceAdapter != null) {
                deviceAdapter.selectItemByIp(deviceIp);
            }
        } else {
            if (deviceAdapter != null) {
                deviceAdapter.clearSelection();
            }

            ToastHelper.normal(appContext, R.string.str_tip_failed_to_connect).show();
        }

    }

    /**
     * The Wi-Fi scan starts first. The adapter is dropped so the next device result rebuilds it,
     * and then the presenter is paused.
     */
    @Override
    public void onStopped() {
        getPresenter().startScanWifi();
        if (deviceAdapter != null) {
            deviceAdapter.clearAll();
            deviceAdapter = null;
        }
        getPresenter().pause();
    }

    @Override
    public void onSettingsChanged() {
        // The change may arrive on any thread, so the redraw is posted to the main thread.
        ThreadHelper.runOnMainThread(() -> updateSettingsView());
    }

    /**
     * A value of -1 means unset. Unset values are replaced with defaults (count 1, first RGB
     * order, first IC) and written back, so DeviceSettings holds them too. The RGB and IC values
     * are used directly as list indexes, so the option lists must already be loaded.
     */
    public void updateSettingsView() {
        int count = DeviceSettings.getCount();
        int rgbOrder = DeviceSettings.getRgbOrder();
        int ic = DeviceSettings.getIcModel();
        if (count == -1) {
            count = 1;
        }

        if (rgbOrder == -1) {
            rgbOrder = 0;
        }

        if (ic == -1) {
            ic = 0;
        }

        DeviceSettings.setCount(count);
        DeviceSettings.setIcModel(ic);
        DeviceSettings.setRgbOrder(rgbOrder);

        pixelCountText.setText(String.valueOf(count));
        rgbText.setText(rgbOptions.get(rgbOrder));
        icText.setText(icOptions.get(ic));

        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }

        String name = DeviceSettings.getName();
        // Shows the stored device name, or the unconnected text when no name is set.
        titleText.setText(name == null ? getString(R.string.str_tip_unconnected) : name);
    }

    @Override
    public void showProgress() {
        // Shows the operation area and allows pull-to-refresh.
        operationLayout.setVisibility(View.VISIBLE);
        refreshLayout.setEnabled(true);
    }

    @Override
    public void hideProgress() {
        // Hides the operation area, stops any running spinner and blocks further pulls.
        operationLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(false);
    }

    @Override
    public void showConnectProgress() {
        // This dialog is closed again in onConnectResult.
        ProgressDialogHelper.show(getActivity());
    }

    @Override
    public void onRefresh() {
        // Clears the list and disconnects, resets the presenter and the stored devices, then scans
        // again. The tip keeps the spinner running until onDeviceListLoaded hides it.
        if (deviceAdapter != null) {
            deviceAdapter.clearAll();
        }
        DeviceController.getInstance().disconnect();
        getPresenter().reset();
        titleText.setText(getString(R.string.str_tip_unconnected));
        AppState.clearDevices();
        getPresenter().startLanScan();
        ThreadHelper.runOnMainThread(() -> showUnconnectedTip());
    }

    /**
     * Skipped while a refresh is already running, so execute is not started twice. Results arrive
     * through onDevicesFound.
     */
    public void refreshDevices() {
        if (!checkLocationPermission()) {
            return;
        }

        if (!refreshLayout.isRefreshing()) {
            showListLoading();
            getPresenter().execute();
        }
    }

    /**
     * Creates the presenter lazily; the constructor is expected to call onResult, otherwise
     * this still returns null.
     */
    public WifiContract.WifiPresenter getPresenter() {
        if (presenter == null) {
            // the new presenter hands itself back through onResult
            new WifiPresenter(appContext, this);
        }

        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Option lists are loaded after initDeviceList, so updateSettingsView must not run before
        // onActivityCreated() finishes.
        super.onActivityCreated(savedInstanceState);
        initDeviceList();
        bssidProvider = new WifiBssidProvider(appContext);
        // Array positions match the values sent to the device and stored in DeviceSettings, for
        // both lists.
        rgbOptions = Arrays.asList(getResources().getStringArray(R.array.rgb));
        icOptions = Arrays.asList(getResources().getStringArray(R.array.ics));
    }

    private void postWifiConnected(ConfigResult connection) {
        ThreadHelper.runOnMainThread(() -> showWifiConnectedTip(connection));
    }

    private void showWifiConnectedTip(ConfigResult connection) {
        // Builds the toast text from the device id in the config result.
        String deviceDesc = connection.getDeviceId() + " is connected to the wifi";
        ToastHelper.normal(appContext, deviceDesc, Toast.LENGTH_SHORT, true).show();
    }

    /**
     * Accepts 30 to 2048 inclusive. For example, "29" shows the minimum error and "2048" is
     * accepted. Empty or non-numeric input returns silently and leaves the dialog open.
     */
    private void onPixelCountConfirmed(ClearEditText countInput, CommonDialog dialog) {
        Editable editable = countInput.getText();
        String input = null;
        if (editable != null) {
            input = editable.toString();
        }

        if (!InputChecker.isNotEmpty(input) || !InputChecker.isNumber(input)) {
            return;
        }
        int count = Integer.parseInt(input);
        if (count < 30) {
            ToastHelper.error(appContext, "the amount of pixels should not less than 30", Toast.LENGTH_SHORT, true).show();
            return;
        } else if (count > 2048) {
            ToastHelper.error(appContext, "the amount of pixels should not more than 2048", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // The local store and the label are updated before the presenter sends the count; the
        // dialog closes only after all three steps.
        DeviceSettings.setCount(count);
        pixelCountText.setText(String.valueOf(count));
        getPresenter().setPixelCount(count);
        dialog.dismiss();
    }

    /**
     * Prefills the current name, puts the cursor at the end, and allows closing only through the
     * buttons.
     */
    private void showRenameDialog(String value) {
        if (getActivity() == null) {
            return;
        }

        View view = View.inflate(appContext, R.layout.lo_dev_rename, null);
        ClearEditText nameInput = view.findViewById(R.id.id_name_edit);
        nameInput.setText(value);
        nameInput.setSelection(nameInput.length());
        new CommonDialog.Builder(getActivity())
                .title("Rename")
                .customView(view)
                .positiveText("OK").negativeText("Cancel")
                .cancelable(false)
                .onPositive(dia -> onRenameConfirmed(nameInput, dia))
                .onNegative(CommonDialog::dismiss)
                .show();
    }

    private void onRenameConfirmed(ClearEditText nameInput, CommonDialog dialog) {
        Editable editable = nameInput.getText();
        String input = null;
        if (editable != null) {
            input = editable.toString();
        }

        // An empty name or one longer than device_name_max_length shows a warning and keeps the
        // dialog open.
        if (!InputChecker.isNotEmpty(input)) {
            ToastHelper.warning(appContext, R.string.str_tip_for_name_min_limit, Toast.LENGTH_SHORT, true).show();
            return;
        }

        if (input.length() > getResources().getInteger(R.integer.device_name_max_length)) {
            ToastHelper.warning(appContext, R.string.str_tip_for_name_max_limit, Toast.LENGTH_SHORT, true).show();
            return;
        }

        // input is assigned twice, so it is not effectively final; this copy is what the lambda
        // captures.
        String newName = input;
        // The direct-mode flag is true when the app is not in station mode, and the result comes
        // back through onRenameResult.
        getPresenter().rename(input, !AppState.isStationMode(), success -> onRenameResult(newName, success));
        dialog.dismiss();
    }

    private void onRenameResult(String newName, boolean result) {
        Toast toast = null;
        if (result) {
            // In direct mode a successful rename clears the name, selection and connection. In
            // station mode it updates the selected row and the title in place.
            if (!AppState.isStationMode()) {
                DeviceSettings.setName(null);
                titleText.setText(getString(R.string.str_tip_unconnected));
                if (deviceAdapter != null) {
                    deviceAdapter.clearSelection();
                }
                DeviceController.getInstance().disconnect();
            } else {
                if (deviceAdapter != null) {
                    DeviceInfo currentItem = deviceAdapter.getSelectedItem();
                    currentItem.setDeviceName(newName);
                    deviceAdapter.notifyDataSetChanged();
                    DeviceSettings.setName(currentItem.getDeviceName());
                    titleText.setText(currentItem.getDeviceName());
                }

            }

            toast = ToastHelper.normal(appContext, getString(R.string.str_tip_name_change_success), Toast.LENGTH_SHORT, true);
        } else if (AppState.isStationMode()) {
            toast = ToastHelper.error(appContext, getString(R.string.str_tip_name_change_failed), Toast.LENGTH_SHORT, true);
        }

        if (null != toast) {
            toast.show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause. Changes made while paused appear after
        // checkWifiState redraws the settings.
        DeviceSettings.addListener(this);
        checkWifiState();

    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceSettings.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logPair("instanceState", "setting onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logPair("instanceState", "setting fragment onDestroy");
        // Clears the adapter's items and releases the presenter if one was ever created.
        if (deviceAdapter != null) {
            deviceAdapter.clearItems();
            deviceAdapter = null;
        }

        if (presenter != null) {
            presenter.release();
        }
    }
}
