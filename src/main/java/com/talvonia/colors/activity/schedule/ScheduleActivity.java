/*
 * Schedule screen that hosts a CalendarView and acts as its delegate for creating, updating,
 * deleting and daily-updating events. Each edit is first checked so start and off times differ,
 * and update and delete also need a confirmation dialog before the presenter sends them to the
 * device. Results return through callbacks off the UI thread. The post* methods move them onto the
 * UI thread, where the handle* methods dismiss the progress dialog, show a toast and run the
 * caller's completion. On the first layout pass the content fades in and springs up from one full
 * height below its place.
 */
package com.talvonia.colors.activity.schedule;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import com.common.dialog.core.CommonDialog;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.spled.talvonia.R;
import com.talvonia.colors.base.BaseActivity;
import com.talvonia.colors.callback.ValueConsumer;
import com.talvonia.colors.comm.ProgressDialogHelper;
import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.DailyEventEntity;
import com.talvonia.colors.entity.PatternItemEntity;
import com.talvonia.colors.view.schedule.CalendarView;

public class ScheduleActivity extends BaseActivity
    implements ViewTreeObserver.OnGlobalLayoutListener, ScheduleContract.ScheduleView,
    CalendarView.CalendarEventDelegate {

  private CalendarView calendarView;

  private ScheduleContract.SchedulePresenter presenter;

  private View contentView;

  /**
   * The progress dialog is shown before the request, and handleDeleteResult dismisses it once
   * postDeleteResult has moved the outcome onto the UI thread.
   */
  private void deleteEvent(int id, Runnable cb, CommonDialog dialog) {
    ProgressDialogHelper.show(this);
    getPresenter().deleteScheduleAsync(id, (result) -> postDeleteResult(cb, result));
  }

  private void onCloseClicked(View view) {
    finish();
  }

  private void postUpdateResult(ValueConsumer<CalendarEventEntity> cb,
      CalendarEventEntity event, boolean result) {
    runOnUiThread(() -> handleUpdateResult(result, cb, event));
  }

  private void updateEvent(CalendarEventEntity event, final ValueConsumer<CalendarEventEntity> cb,
      CommonDialog dialog) {
    ProgressDialogHelper.show(this);
    getPresenter().updateScheduleAsync(event, (result) -> postUpdateResult(cb, event, result));
  }

  private void updateDailyEvent(DailyEventEntity event, Runnable cb, CommonDialog dialog) {
    ProgressDialogHelper.show(this);
    // The presenter sends this one on the calling thread, but the outcome is still routed through
    // postDailyResult so it is handled on the UI thread.
    getPresenter().updateDailySchedule(event, (result) -> postDailyResult(cb, result));
  }

  private void postDailyResult(Runnable cb, boolean result) {
    runOnUiThread(() -> handleDailyResult(result, cb));
  }

  /**
   * On success, cb receives the same event that was sent, so the calendar can show the saved
   * values; a failure only shows the error toast.
   */
  private void handleUpdateResult(boolean result, ValueConsumer<CalendarEventEntity> cb,
      CalendarEventEntity event) {
    ProgressDialogHelper.dismiss();
    if (result) {
      lib.toast.styled.ToastHelper.success(context, R.string.str_update_successfully, Toast.LENGTH_SHORT, true).show();
      if (cb != null)
        cb.accept(event);
    } else {
      // Already on the UI thread here, so runOnUiThread shows the toast at once.
      runOnUiThread(this::showUpdateFailedResult);
    }
  }

  /**
   * Daily updates show no success toast; on success only the caller's callback runs.
   */
  private void handleDailyResult(boolean result, Runnable cb) {
    ProgressDialogHelper.dismiss();
    if (result) {
      if (cb != null)
        cb.run();
    } else {
      runOnUiThread(this::showUpdateFailed);
    }
  }

  private void postDeleteResult(Runnable cb, boolean result) {
    runOnUiThread(() -> handleDeleteResult(result, cb));
  }

  /**
   * Create shows no progress dialog, so there is nothing to dismiss here. Success opens the
   * new-event prompt and failure shows an error toast, both on the UI thread.
   */
  private void handleCreateResult(boolean result) {
    runOnUiThread(result ? this::showNewEventDialog : this::showCreateFailed);
  }

  private void handleDeleteResult(boolean result, Runnable cb) {
    ProgressDialogHelper.dismiss();
    if (result) {
      lib.toast.styled.ToastHelper.success(context, R.string.str_delete_successfully, Toast.LENGTH_SHORT, true).show();
      if (cb != null)
        cb.run();
    } else {
      runOnUiThread(this::showDeleteFailed);
    }
  }

  /**
   * Compares by equals, so an event whose start and off times hold the same value is rejected
   * before any dialog or command.
   */
  private boolean isStartEqualOff(CalendarEventEntity calendarEventEntity) {
    return calendarEventEntity.getStartTime().equals(calendarEventEntity.getOffTime());
  }

  /**
   * Fades contentView in over 200 ms while a spring with tension 40 and friction 7 moves its
   * translationY from offsetHeight to 0. For example, an 800 px tall view starts 800 px below its
   * place and settles at its laid-out position.
   */
  private void animateIn(int offsetHeight) {
    ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(contentView, "alpha", 0, 1);
    alphaAnim.setDuration(200);
    alphaAnim.setInterpolator(new AccelerateDecelerateInterpolator());
    alphaAnim.start();
    Spring spring = SpringSystem.create().createSpring();
    spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(40, 7));
    spring.addListener(new SimpleSpringListener() {
      @Override public void onSpringUpdate(Spring spring) {
        float val = (float) spring.getCurrentValue();
        contentView.setTranslationY(val);
      }
    });
    // Setting the current value first makes the spring start at the offset; setting the end value
    // afterwards starts the motion toward 0.
    spring.setCurrentValue(offsetHeight);
    spring.setEndValue(0);
  }

  private void showNewEventDialog() {
    View view = View.inflate(context, R.layout.lo_prompt_new_event, null);
    // The prompt has an empty title and a single OK button that closes it.
    new CommonDialog.Builder(this).title("").customView(view).negativeText(R.string.str_ok).onNegative(CommonDialog::dismiss).show();
  }

  private void showUpdateFailed() {
    lib.toast.styled.ToastHelper.error(context, R.string.str_failed_to_update, Toast.LENGTH_SHORT, true).show();
  }

  private void showDeleteFailed() {
    lib.toast.styled.ToastHelper.error(context, R.string.str_failed_to_delete, Toast.LENGTH_SHORT, true).show();
  }

  private void showUpdateFailedResult() {
    lib.toast.styled.ToastHelper.error(context, R.string.str_failed_to_update, Toast.LENGTH_SHORT, true).show();
  }

  private void showCreateFailed() {
    lib.toast.styled.ToastHelper.error(context, R.string.str_failed_to_create, Toast.LENGTH_SHORT, true).show();
  }

  private void refreshCalendar() {
    calendarView.setupListeners();
  }

  /**
   * Nothing is deleted until the user confirms, and complete runs only after the device reports
   * success.
   */
  @Override public void onDeleteRequested(int id, Runnable complete) {
    new CommonDialog.Builder(this).cancelable(true)
        .title(R.string.str_tip)
        .content(R.string.str_tip_confirm_delete_event)
        .positiveText(R.string.str_ok)
        .negativeText(R.string.str_cancel)
        .onPositive(dialog -> deleteEvent(id, complete, dialog))
        .show();
  }

  @Override public void onResult(ScheduleContract.SchedulePresenter presenter) {
    this.presenter = presenter;
  }

  @Override public void onCreateRequested(CalendarEventEntity event) {
    // Invalid events are rejected here before the presenter starts a thread, and no command is
    // sent.
    if (isStartEqualOff(event)) {
      lib.toast.styled.ToastHelper.error(context, R.string.str_start_off_validate, Toast.LENGTH_SHORT, true).show();
      return;
    }
    getPresenter().createScheduleAsync(event,
        this::handleCreateResult);
  }

  @Override public void onUpdateRequested(CalendarEventEntity event,
      ValueConsumer<CalendarEventEntity> complete) {
    if (isStartEqualOff(event)) {
      lib.toast.styled.ToastHelper.error(context, R.string.str_start_off_validate, Toast.LENGTH_SHORT, true).show();
      return;
    }
    // Update needs confirmation; complete is handed on and later receives the event on success.
    new CommonDialog.Builder(this).cancelable(true)
        .title(R.string.str_tip)
        .content(R.string.str_tip_confirm_update_event)
        .positiveText(R.string.str_ok)
        .negativeText(R.string.str_cancel)
        .onPositive(dialog -> updateEvent(event, complete, dialog))
        .show();
  }

  @Override public void onDailyUpdateRequested(DailyEventEntity event, Runnable complete) {
    if (event.getStartTime().equals(event.getOffTime())){
      lib.toast.styled.ToastHelper.error(context, R.string.str_start_off_validate, Toast.LENGTH_SHORT, true).show();
      return;
    }
    new CommonDialog.Builder(this).cancelable(true)
        .title(R.string.str_tip)
        .content(R.string.str_tip_confirm_update_event)
        .positiveText(R.string.str_ok)
        .negativeText(R.string.str_cancel)
        .onPositive(dialog -> updateDailyEvent(event, complete, dialog))
        .show();
  }

  /**
   * Null selections are ignored. Otherwise the device is asked to check the pattern, and no reply
   * is awaited.
   */
  @Override public void onPatternSelected(PatternItemEntity event) {
    if (event != null)
      getPresenter().checkPattern(event.getId());
  }

  /**
   * true means the times overlap another schedule, which is shown as an error; false is reported
   * as a successful update.
   */
  @Override public void showIntersectResult(boolean result) {
    if (result)
      lib.toast.styled.ToastHelper.error(context, R.string.str_time_intersect, Toast.LENGTH_SHORT, true).show();
    else
      lib.toast.styled.ToastHelper.success(context, R.string.str_update_successfully, Toast.LENGTH_SHORT, true).show();
  }

  /**
   * On API level 26 exactly, the request is dropped, so the portrait lock set in initViews applies
   * only on other versions.
   */
  @Override public void setRequestedOrientation(int requestedOrientation) {
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
      return;
    }
    super.setRequestedOrientation(requestedOrientation);
  }

  @Override protected int getLayoutId() {
    return R.layout.lo_schedule_act;
  }

  @Override public void initViews() {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    contentView = findViewById(R.id.id_content);
    // The content's height is unknown until the first layout pass, so the entrance animation waits
    // for onGlobalLayout.
    contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    findViewById(R.id.id_close_btn).setOnClickListener(this::onCloseClicked);
    calendarView = findViewById(R.id.id_calendar_view);

    calendarView.setCalendarEventDelegate(this);
  }

  @Override public void bindListeners() {
    // execute only calls onDataChanged, which sets up the calendar's listeners on start.
    getPresenter().execute();
  }

  @Override protected void onDestroy() {
    // release clears the presenter's registration in ScheduleStore, so store changes stop reaching
    // it once the screen is gone.
    super.onDestroy();
    if (presenter != null) {
      presenter.release();
      presenter = null;
    }
  }

  @Override public void onGlobalLayout() {
    // The listener is removed first so the animation runs once; every later layout pass would
    // otherwise restart it.
    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    int offsetHeight = contentView.getHeight();
    animateIn(offsetHeight);
  }

  public ScheduleContract.SchedulePresenter getPresenter() {
    if (presenter == null) {
      // The constructor also calls onResult, which sets this same field before the assignment
      // completes.
      presenter = new SchedulePresenterImpl(this.getApplicationContext(), this);
    }
    return presenter;
  }

  @Override public void onDataChanged() {
    // Posted to the UI thread because refreshCalendar works on the calendar view.
    runOnUiThread(this::refreshCalendar);
  }

  @Override public void showContainSchedule() {
    lib.toast.styled.ToastHelper.info(context, R.string.str_contain_schedule, Toast.LENGTH_SHORT, true).show();
  }

  @Override public void onNewEventRequested() {
    runOnUiThread(this::showNewEventDialog);
  }
}
