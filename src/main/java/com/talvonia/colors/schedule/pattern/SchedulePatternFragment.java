/*
 * Shows the stored patterns in a swipeable list and lets the user apply, rename or delete one,
 * with pull-to-refresh and buttons to go back or open the schedule screen. On view creation the
 * list is configured, then the lazily created presenter is asked to execute, which calls back
 * showPatterns to build the adapter. Swipe-menu clicks open rename or delete dialogs whose confirm
 * actions call the presenter. Results reach the main thread through ThreadHelper before toasts are
 * shown and the adapter is updated. Tapping an item sends a check command for that pattern's id.
 */
package com.talvonia.colors.schedule.pattern;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.common.dialog.core.CommonDialog;
import com.spled.talvonia.R;
import com.talvonia.colors.activity.schedule.ScheduleActivity;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.callback.ResultCallback;
import com.talvonia.colors.comm.InputChecker;
import com.talvonia.colors.comm.Logger;
import com.talvonia.colors.comm.ThreadHelper;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.schedule.pattern.PatternContract.Presenter;
import com.talvonia.colors.state.ScheduleStore;
import com.talvonia.colors.view.ClearEditText;
import com.talvonia.colors.view.MyLinearLayoutManager;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.List;

import lib.toast.styled.ToastHelper;

public class SchedulePatternFragment extends BaseFragment
        implements PatternContract.PatternView, SwipeMenuCreator, SwipeMenuItemClickListener {

    /**
     * Null until showPatterns gets a non-empty list, which is why onReloadFinished and
     * onDestroyView check it first.
     */
    private com.talvonia.colors.adapter.PatternListAdapter adapter;
    private SwipeMenuRecyclerView patternList;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set only through onResult; use getPresenter, which creates it on first use.
     */
    private Presenter presenter;

    /**
     * Position is the adapter index captured when the delete dialog opened, and is used to remove
     * that row on success.
     */
    private void postDeleteResult(final int position, final ResultCallback.Result result) {
        ThreadHelper.runOnMainThread(() -> showDeleteResult(result, position));
    }

    private void postSaveResult(int position, boolean result) {
        ThreadHelper.runOnMainThread(() -> onPatternSaved(result, position));
    }

    /**
     * SUCCESS also drops the row from the adapter; FAILED means the device reported failure; ERROR
     * means the presenter rejected the request before sending and shows the str_min_retain_custom
     * message.
     */
    private void showDeleteResult(ResultCallback.Result result, int position) {
        Toast toast;
        switch (result) {
            case SUCCESS:
                toast = ToastHelper.success(appContext,
                        R.string.str_delete_successfully, Toast.LENGTH_SHORT, true);
                toast.show();

                adapter.removeItem(position);
                break;

            case FAILED:
                toast = ToastHelper.error(appContext,
                        R.string.str_failed_to_delete, Toast.LENGTH_SHORT, true);
                toast.show();
                break;

            case ERROR:
                toast = ToastHelper.info(appContext,
                        R.string.str_min_retain_custom, Toast.LENGTH_SHORT, true);
                toast.show();
                break;
        }
    }

    /**
     * Item taps send only a check command with no result callback, so nothing on screen changes
     * afterwards.
     */
    private void applyPattern(PatternItemEntity pattern) {
        getPresenter().checkPattern(pattern.getId());
    }

    private void deletePattern(final PatternItemEntity pattern, final int position, CommonDialog dialog) {
        // Sends a delete request; the outcome comes back on a worker thread
        // and is reposted to the main thread by postDeleteResult.
        ResultCallback onResult = (result) -> postDeleteResult(position, result);

        getPresenter().deletePattern(pattern, onResult);
    }

    /**
     * Runs on the dialog's positive button; because the dialog has autoDismiss off, returning
     * early on invalid input keeps it open for correction.
     */
    private void onRenameConfirmed(ClearEditText nameEdit, PatternItemEntity pattern, int position, CommonDialog dialog) {
        Editable editable = nameEdit.getText();
        String newName = (editable != null) ? editable.toString() : null;
        if (!InputChecker.isValid(newName)) {
            Toast toast = ToastHelper.error(
                    appContext, R.string.str_tip_for_name_min_limit, Toast.LENGTH_SHORT, true);
            toast.show();
            return;
        } else if (newName.length() > getResources().getInteger(R.integer.pattern_name_max_length)) {
            Toast toast = ToastHelper.error(
                    appContext, R.string.str_tip_for_name_max_limit, Toast.LENGTH_SHORT, true);
            toast.show();
            return;
        }

        // The name is set on the shared entity before the device answers, since the frame is
        // built from it; on failure the old name is put back.
        String oldName = pattern.getName();
        pattern.setName(newName);

        // This runs wherever the presenter delivers the result, so the old name is restored there
        // before the toast and redraw are posted to the main thread.
        BoolConsumer onSaveResult = (result) -> {
            if (!result) {
                pattern.setName(oldName);
            }
            postSaveResult(position, result);
        };

        getPresenter().updatePattern(pattern, onSaveResult);
        // Dismissed as soon as the request is handed off; the outcome is shown later by
        // onPatternSaved.
        dialog.dismiss();
    }

    private void onPatternSaved(boolean isSuccessful, int position) {
        Toast toast;
        if (isSuccessful) {
            toast = ToastHelper.success(appContext,
                    R.string.str_update_successfully, Toast.LENGTH_SHORT, true);
            toast.show();

            // A full redraw refreshes the rows so the renamed item shows its new text.
            adapter.notifyDataSetChanged();
        } else {
            toast = ToastHelper.error(
                    appContext, R.string.str_failed_to_save, Toast.LENGTH_SHORT, true);
            toast.show();
        }
    }

    public static SchedulePatternFragment newInstance() {
        return new SchedulePatternFragment();
    }

    private void navigateBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Needs patternList and refreshLayout, which onCreateView assigns, so it must run after that
     * method.
     */
    private void setupList() {
        MyLinearLayoutManager manager =
                new MyLinearLayoutManager(appContext, LinearLayout.VERTICAL, false);
        patternList.setLayoutManager(manager);
        patternList.setSwipeMenuItemClickListener(this);
        patternList.setSwipeMenuCreator(this);

        refreshLayout.setOnRefreshListener(this::reloadPatterns);
        refreshLayout.setColorSchemeResources(R.color.global_main_color);
        refreshLayout.setEnabled(true);
    }

    /**
     * Pull-to-refresh does not ask the presenter again; it posts a redraw of the adapter's current
     * data and stops the spinner.
     */
    private void reloadPatterns() {
        ThreadHelper.runOnMainThread(this::onReloadFinished);
    }

    private void loadPatterns() {
        getPresenter().execute();
    }

    private void openScheduleActivity() {
        Intent intent = new Intent(appContext, ScheduleActivity.class);
        startActivity(intent);
    }

    private void onReloadFinished() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Without this the refresh spinner would keep turning after the pull.
        refreshLayout.setRefreshing(false);
    }

    private void onBackClick(View view) {
        navigateBack();
    }

    private void onScheduleClick(View view) {
        openScheduleActivity();
    }

    private void showDeleteDialog(int position) {
        FragmentActivity activity = getActivity();
        // The dialog builder needs a live activity, so a detached fragment shows nothing.
        if (null == activity) {
            return;
        }

        PatternItemEntity pattern = getPresenter().getPattern(position);

        // A pattern referenced by a schedule is refused here with a toast and never reaches the
        // presenter.
        if (ScheduleStore.isPatternIdUsed(pattern.getId())) {
            ToastHelper
                    .error(appContext, R.string.str_can_not_delete, Toast.LENGTH_SHORT, true)
                    .show();
        } else {
            CommonDialog.ButtonCallback confirmAction = (dialog) -> deletePattern(pattern, position, dialog);
            new CommonDialog.Builder(activity)
                    .title(R.string.str_tip)
                    .content("Are you sure to delete \"" + pattern.getName() + "\"?")
                    .positiveText(R.string.str_ok)
                    .negativeText(R.string.str_cancel)
                    .onPositive(confirmAction)
                    .show();
        }
    }

    private void showRenameDialog(int position) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        PatternItemEntity pattern = getPresenter().getPattern(position);

        // The edit field lives in a layout inflated without a parent and is handed to the dialog
        // as its custom view.
        View contentView = View.inflate(appContext, R.layout.lo_popup_effect_name, null);
        ClearEditText nameEdit = contentView.findViewById(R.id.id_name_edit);
        CommonDialog.ButtonCallback confirmAction = (dialog) -> onRenameConfirmed(nameEdit, pattern, position, dialog);
        // autoDismiss(false) leaves closing to onRenameConfirmed and the negative button, so
        // validation errors keep the dialog on screen.
        new CommonDialog.Builder(getActivity())
                .title("Pattern Name")
                .customView(contentView)
                .positiveText(R.string.str_ok)
                .negativeText(R.string.str_cancel)
                .autoDismiss(false)
                .onPositive(confirmAction)
                .onNegative(CommonDialog::dismiss)
                .show();

        // The prefilled text is set after show; a null name becomes empty, and the cursor goes to
        // the end of the trimmed text.
        String defaultName = (pattern.getName() == null) ? "" : pattern.getName().trim();
        nameEdit.setText(defaultName);
        nameEdit.setSelection(nameEdit.length());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.lo_schedule_auto_fm, container, false);

        view.findViewById(R.id.id_btn_schedule_date).setOnClickListener(this::onScheduleClick);
        patternList = view.findViewById(R.id.id_sd_pattern_list);
        refreshLayout = view.findViewById(R.id.id_pattern_list_refresh);
        view.findViewById(R.id.id_main_back).setOnClickListener(this::onBackClick);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // Order matters: the list is configured first, then execute calls back showPatterns to
        // attach the adapter.
        setupList();
        loadPatterns();
    }

    @Override
    public void onResult(Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showPatterns(List<PatternItemEntity> list) {
        // A null or empty list leaves any earlier adapter in place, and on first load leaves none
        // at all.
        if (list != null && !list.isEmpty()) {
            adapter = new com.talvonia.colors.adapter.PatternListAdapter(appContext, list);
            adapter.setOnItemClickListener(this::applyPattern);
            patternList.setAdapter(adapter);
        }
    }

    public Presenter getPresenter() {
        // The presenter constructor calls onResult synchronously, so the field is set by the time
        // it is returned below.
        if (presenter == null) {
            // the presenter registers itself through onResult()
            new PatternPresenter(appContext, this);
        }
        return presenter;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
        // Both items share one width from item_swipe_width and fill the row height.
        int width = getResources().getDimensionPixelSize(R.dimen.item_swipe_width);

        SwipeMenuItem renameItem = new SwipeMenuItem(appContext)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setWidth(width)
                .setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorAccent))
                .setTextColor(ContextCompat.getColor(appContext, R.color.global_text_color))
                .setText("RENAME");
        rightMenu.addMenuItem(renameItem);

        SwipeMenuItem deleteItem = new SwipeMenuItem(appContext)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setWidth(width)
                .setText("DELETE")
                .setTextColor(ContextCompat.getColor(appContext, R.color.global_text_color))
                .setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorError));
        rightMenu.addMenuItem(deleteItem);
    }

    @Override
    public void onItemClick(SwipeMenuBridge bridge, int position) {
        bridge.closeMenu();

        int menuPosition = bridge.getPosition();
        // Menu indexes follow the order items were added in onCreateMenu: 0 is RENAME and 1 is
        // DELETE, while position is the row index.
        if (menuPosition == 0) {
            showRenameDialog(position);
        } else if (1 == menuPosition) {
            showDeleteDialog(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.logPair("instanceState", "schedule onDestroyView");

        // The adapter is released together with the view; the field itself is not cleared here.
        if (adapter != null) {
            adapter.release();
        }
    }
}
