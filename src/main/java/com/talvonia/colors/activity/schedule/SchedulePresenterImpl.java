/*
 * Turns schedule edits into device commands sent through DeviceController, and changes the local
 * ScheduleStore only after the device reports success. Create, update and delete each start a new
 * thread and build their parameter bytes: PacketBuilder frames for events, or a single byte for
 * ids. They then wrap the completion in a CacheCommandEntity. The notify helpers apply the store
 * change before calling the caller's callback, so the view already sees the updated store. The
 * constructor registers this presenter as the store's listener and release clears it; until then,
 * daily-event changes from the store are sent on to the device.
 */
package com.talvonia.colors.activity.schedule;

import android.content.Context;

import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.comm.PacketBuilder;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.entity.CacheCommandEntity;
import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.DailyEventEntity;
import com.talvonia.colors.state.ScheduleStore;

public class SchedulePresenterImpl
    implements ScheduleContract.SchedulePresenter, ScheduleStore.ScheduleListener {

  private ScheduleContract.ScheduleView view;
  private Context context;

  SchedulePresenterImpl(Context context, ScheduleContract.ScheduleView view) {
    this.context = context;
    this.view = view;
    view.onResult(this);
    ScheduleStore.setListener(this);
  }

  private static void notifyDeleted(int id, BoolConsumer consumer, boolean result) {
    if (result)
      ScheduleStore.removeCalendarEvent(id);
    if (consumer != null)
      consumer.accept(result);
  }

  private static void notifyResult(BoolConsumer consumer, boolean result) {
    if (consumer != null)
      consumer.accept(result);
  }

  private static void notifyUpdated(CalendarEventEntity event, BoolConsumer consumer,
      boolean result) {
    if (result)
      ScheduleStore.updateCalendarEvent(event);
    if (consumer != null)
      consumer.accept(result);
  }

  private static void deleteSchedule(int id, BoolConsumer consumer) {
    DeviceCommand command = DeviceCommand.CMD_DELETE_SCHEDULE;
    // Only the low eight bits of id are sent, so id 5 becomes 0x05 and id 258 becomes 2.
    byte[] params = new byte[]{(byte) (id & 0xFF)};
    DeviceController.getInstance()
        .sendCommandEntity(
            new CacheCommandEntity(command, params, (result) -> notifyDeleted(id, consumer, result))
        );
  }

  private static void notifyCreated(CalendarEventEntity event, BoolConsumer complete,
      boolean result) {
    if (result)
      ScheduleStore.addCalendarEvent(event);
    if (complete != null)
      complete.accept(result);
  }

  private static void updateSchedule(CalendarEventEntity event, BoolConsumer complete) {
    DeviceCommand command = DeviceCommand.CMD_UPDATE_SCHEDULE;
    byte[] params = PacketBuilder.buildCalendarEvent(command, event);
    DeviceController.getInstance()
        .sendCommandEntity(new CacheCommandEntity(command, params,
            (result) -> notifyUpdated(event, complete, result)));
  }

  private static void createSchedule(CalendarEventEntity event, BoolConsumer consumer) {
    DeviceCommand command = DeviceCommand.CMD_CREATE_SCHEDULE;
    byte[] params = PacketBuilder.buildCalendarEvent(command, event);
    DeviceController.getInstance()
        .sendCommandEntity(new CacheCommandEntity(command, params,
            (result) -> notifyCreated(event, consumer, result)));
  }

  @Override public void execute() {
    // Sends nothing; it only asks the view to redraw from the current data.
    view.onDataChanged();
  }

  @Override public void checkPattern(int id) {
    DeviceCommand command = DeviceCommand.CMD_CHECK_PATTERN;
    // The id is cut to one byte as in deleteSchedule, and the null callback means the outcome is
    // not reported.
    byte[] params = new byte[]{(byte) (id & 0xFF)};
    DeviceController.getInstance().sendCommandEntity(new CacheCommandEntity(command, params, null));
  }

  @Override public void deleteScheduleAsync(int id, BoolConsumer cb) {
    new Thread(() -> deleteSchedule(id, cb)).start();
  }

  @Override public void createScheduleAsync(CalendarEventEntity event, BoolConsumer cb) {
    new Thread(() -> createSchedule(event, cb)).start();
  }

  @Override public void onDailyEventChanged(DailyEventEntity event) {
    // Changes pushed by the store are sent with no callback, so their result is not reported to
    // anyone.
    updateDailySchedule(event, null);
  }

  /**
   * Unlike the other three operations, no thread is started here, so the send runs on the caller's
   * thread.
   */
  @Override public void updateDailySchedule(DailyEventEntity event, BoolConsumer cb) {
    DeviceCommand command = DeviceCommand.CMD_UPDATE_DAILY_SCHEDULE;
    byte[] params = PacketBuilder.buildDailyScheduleFrame(event);
    DeviceController.getInstance()
        .sendCommandEntity(new CacheCommandEntity(command, params, (result) -> notifyResult(cb, result)));
  }

  @Override public void release() {
    ScheduleStore.setListener(null);
  }

  @Override public void updateScheduleAsync(CalendarEventEntity event, BoolConsumer cb) {
    new Thread(() -> updateSchedule(event, cb)).start();
  }
}
