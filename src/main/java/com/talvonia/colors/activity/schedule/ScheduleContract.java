/*
 * Pairs the schedule screen with a presenter whose create, update, delete and daily-update calls
 * report success or failure through a BoolConsumer, and which tells the view when to redraw.
 */
package com.talvonia.colors.activity.schedule;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;
import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.entity.CalendarEventEntity;
import com.talvonia.colors.entity.DailyEventEntity;

class ScheduleContract {

  interface ScheduleView extends ResultListener<SchedulePresenter> {

    void onDataChanged();
  }

  interface SchedulePresenter extends Action {

    void checkPattern(int id);

    void deleteScheduleAsync(int id, BoolConsumer cb);

    void createScheduleAsync(CalendarEventEntity event, BoolConsumer cb);

    /**
     * Called when the view is destroyed; afterwards the presenter no longer hears from the
     * schedule store.
     */
    void release();

    void updateDailySchedule(DailyEventEntity event, BoolConsumer cb);

    void updateScheduleAsync(CalendarEventEntity event, BoolConsumer cb);
  }
}
