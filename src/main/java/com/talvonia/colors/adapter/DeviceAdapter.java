/*
 * Lists found devices, or a single tip row when there are none, and tracks one selected device by
 * its position. The constructor copies the given devices into its own list. selectedPosition is -1
 * for none; it shifts when rows are removed, resets on replace and clear, and is set by
 * selectItemByIp and also during binding. The selected row shows the power switch and check mark
 * in the highlight color. Switch taps go to the check listener, and row clicks and long clicks go
 * to the item listener. View type 2 marks device rows and 1 marks the tip row.
 */
package com.talvonia.colors.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.spled.talvonia.R;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.WifiUtil;
import com.talvonia.colors.device.DeviceInfo;
import com.talvonia.colors.state.DeviceSettings;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * This is the adapter's own list, so later changes to the constructor's list don't reach the
     * adapter.
     */
    private List<DeviceInfo> items = new ArrayList<>();
    private OnDeviceClickListener itemListener;
    private OnCheckChangeListener checkChangeListener;
    /**
     * Index into items, or -1 when nothing is selected.
     */
    private int selectedPosition = -1;

    public DeviceAdapter(Context context, List<DeviceInfo> items) {
        this.context = context;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Uses the layout position, the index where the row was last drawn, which can lag behind
     * adapter changes that are still pending.
     */
    public int getViewHolderPosition(RecyclerView.ViewHolder holder) {
        return holder.getLayoutPosition();
    }

    public DeviceInfo removeSelectedItem() {
        // With no selection this passes -1, which removeItem ignores, returning null.
        return removeItem(selectedPosition);
    }

    public DeviceInfo removeItem(int position) {
        DeviceInfo removed = null;
        // Example: three devices with index 2 selected; removing index 0 leaves the selection at
        // index 1, which is the same device.
        if (-1 != position && items.size() > position) {
            if (position == selectedPosition) {
                selectedPosition = -1;
            } else if (position < selectedPosition) {
                // The selected device moves up one row with the rows after the removed one.
                selectedPosition--;
            }
            removed = items.remove(position);
            if (items.isEmpty()) {
                // The last device's row becomes the tip row, so the count stays 1.
                notifyDataSetChanged();
            } else {
                notifyItemRemoved(position);
            }
        }
        return removed;
    }

    public void setCheckChangeListener(OnCheckChangeListener listener) {
        this.checkChangeListener = listener;
    }

    public void setItemListener(OnDeviceClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * Compares ip with each device's IP. Devices before the match are marked offline, the match
     * online, and later ones keep their flag; with no match every device goes offline and the
     * selection is cleared.
     */
    public void selectItemByIp(String ip) {
        // An invalid IP leaves every online flag and the selection as they were.
        if (!InputChecker.isValid(ip)) {
            return;
        }
        if (items != null && items.size() > 0) {
            selectedPosition = -1;
            for (int i = 0; i < items.size(); i++) {
                DeviceInfo dev = items.get(i);
                if (ip.equals(dev.getIp())) {
                    dev.setOnline(true);
                    selectedPosition = i;
                    break;
                } else {
                    dev.setOnline(false);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void replaceItems(List<DeviceInfo> items) {
        // The argument must not be null, since addAll is called on it.
        selectedPosition = -1;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public DeviceInfo getSelectedItem() {
        // Null when nothing is selected.
        return getItemAt(selectedPosition);
    }

    public DeviceInfo getItemAt(int position) {
        // Only -1 is guarded; any other position must lie within the list.
        if (-1 != position && !items.isEmpty()) {
            return items.get(position);
        }
        return null;
    }

    public void clearSelection() {
        // Does nothing when there is no selection or the index is past the end.
        if (selectedPosition > -1 && items != null && selectedPosition < items.size()) {
            DeviceInfo dev = items.get(selectedPosition);
            if (dev != null) {
                dev.setOnline(false);
            }
            // Captures the old index before the reset so that this row is redrawn in its plain
            // style.
            int position = selectedPosition;
            selectedPosition = -1;
            notifyItemChanged(position);
        }
    }

    /**
     * Unlike clearAll, this does not notify, so the caller must refresh the view.
     */
    public void clearItems() {
        selectedPosition = -1;
        this.items.clear();
    }

    /**
     * Afterwards getItemCount is 1, which is the tip row.
     */
    public void clearAll() {
        selectedPosition = -1;
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // 无设备时显示空条目，有设备则显示设备条目
        return this.items.size() > 0 ? this.items.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // There is one type per state: every row is 2 while devices are present, and the lone tip
        // row is 1.
        return this.items.size() > 0 ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (2 == type) {
            DeviceInfo item = items.get(position);
            Logger.log("onBindViewHolder dev" + position + "  :" + item);
            WifiViewHolder viewHolder = (WifiViewHolder) holder;
            // Each row starts in the unselected look, since a recycled holder may still show a
            // previous selection's switch, check mark and colors.
            viewHolder.switchView.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.nameView.setTextColor(Color.WHITE);
            viewHolder.extraView.setTextColor(Color.WHITE);
            viewHolder.extraView.setVisibility(View.VISIBLE);
            String name = item.getDeviceName();
            // Falls back to the MAC address when the name is invalid or equals "Unknown".
            viewHolder.nameView.setText(InputChecker.isValid(name) && !"Unknown".equals(name) ? name : item.getMac());
            viewHolder.extraView.setText(item.getIp());
            // Binding can move the selection: an online row, the selected row, or one whose IP
            // equals AppState.getDeviceIp() becomes selectedPosition, and the last such row bound
            // wins.
            if (item.isOnline() || position == selectedPosition || item.getIp().equals(AppState.getDeviceIp())) {
                selectedPosition = position;
                viewHolder.switchView.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.global_highlight_text_color));
                viewHolder.extraView.setTextColor(ContextCompat.getColor(context, R.color.global_highlight_text_color));
                // The switch shows the global power state from DeviceSettings, not a per-device
                // value.
                if (DeviceSettings.isPowerOn()) {
                    viewHolder.updateSwitch(true);
                } else {
                    viewHolder.updateSwitch(false);
                }
            }
        } else {
            // The tip text depends on whether the network is connected.
            String text = WifiUtil.isNetworkConnected(context)
                    ? context.getString(R.string.str_tip_no_dev) : context.getString(R.string.str_tip_open_wifi);
            ((EmptyViewHolder) holder).tipView.setText(text);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (2 == viewType) {
            View item = LayoutInflater.from(context)
                    .inflate(R.layout.lo_settting_wifi_list_item, parent, false);
            // Listeners are captured at creation, so they must be set before rows are created if
            // they are to reach every holder.
            return new WifiViewHolder(item, this.itemListener, this.checkChangeListener);
        }
        View item = LayoutInflater.from(context).inflate(R.layout.lo_st_wifi_list_empty_item, parent, false);
        return new EmptyViewHolder(item);
    }

    public interface OnCheckChangeListener {
        void onItemCheckChange(boolean isChecked, DeviceInfo item);
    }

    public interface OnDeviceClickListener {
        void onItemClick(int position, DeviceInfo item);

        boolean onItemLongClick(View view, int position, DeviceInfo item);
    }

    /**
     * Holder for the tip row, which is shown only when the list is empty.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        private TextView tipView;

        EmptyViewHolder(View itemView) {
            super(itemView);
            tipView = itemView.findViewById(R.id.id_st_wifi_ep_item_tv);
        }
    }

    /**
     * Holder for a device row; it reports clicks on the row and on the switch through the
     * listeners it was built with.
     */
    class WifiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView checkBox;
        private TextView nameView, extraView;
        private ImageView switchView;
        private OnDeviceClickListener itemListener;
        private OnCheckChangeListener checkListener;

        WifiViewHolder(View itemView, OnDeviceClickListener itemListener, OnCheckChangeListener checkListener) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.id_wifi_cb);
            nameView = itemView.findViewById(R.id.id_tv_wifi_name);
            extraView = itemView.findViewById(R.id.id_tv_wifi_extra);
            switchView = itemView.findViewById(R.id.id_wifi_sw);
            this.itemListener = itemListener;
            this.checkListener = checkListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            switchView.setOnClickListener(this);
        }

        public void updateSwitch(boolean checked) {
            // The selected flag holds the switch state and also picks the icon.
            switchView.setSelected(checked);
            switchView.setImageResource(checked ? R.mipmap.ic_sw_manual : R.mipmap.ic_sw_timer);
        }

        @Override
        public void onClick(View v) {
            // A switch tap arrives here as well as a row tap, and the view id tells them apart.
            if (R.id.id_wifi_sw == v.getId()) {
                // Toggles first, so the listener gets the new state.
                updateSwitch(!switchView.isSelected());
                int index = getViewHolderPosition(this);
                DeviceInfo item = items.get(index);
                if (checkListener != null) {
                    checkListener.onItemCheckChange(switchView.isSelected(), item);
                }
            } else {
                int index = getViewHolderPosition(this);
                // Clicking the row that is already selected does nothing.
                if (selectedPosition != index) {
                    DeviceInfo item = items.get(index);
                    if (AppState.isStationMode()) {
                        // In station mode the current selection is cleared and marked offline
                        // before the listener runs.
                        clearSelection();
                    }
                    if (itemListener != null) {
                        itemListener.onItemClick(index, item);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int index = getViewHolderPosition(this);
            DeviceInfo item = items.get(index);
            // A long click counts only on the selected row or an online row; otherwise false is
            // returned and the event is not consumed.
            if (index == selectedPosition || item.isOnline()) {
                if (itemListener != null) {
                    return itemListener.onItemLongClick(v, index, items.get(index));
                }
            }
            return false;
        }
    }
}
