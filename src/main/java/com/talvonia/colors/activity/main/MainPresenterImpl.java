/*
 * Runs the start-up data sync for the main screen and reports its start and result to the view.
 */
package com.talvonia.colors.activity.main;

import android.content.Context;

import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.DeviceController;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.entity.CacheCommandEntity;

public class MainPresenterImpl implements MainContract.MainPresenter {

  private Context context;
  private MainContract.MainView view;

  MainPresenterImpl(Context context, MainContract.MainView view) {
    this.context = context;
    this.view = view;
    // Hands itself to the view at once; MainActivity's getPresenter depends on this to obtain the
    // instance.
    view.onResult(this);
  }

  private void syncInBackground() {
    // No parameters are sent, and the view's onSyncResult is the completion callback, so the login
    // flag follows the command's result.
    CacheCommandEntity command = new CacheCommandEntity(DeviceCommand.CMD_SYNC_DETAIL, null,
        view::onSyncResult);
    DeviceController.getInstance().sendCommandEntity(command);
  }

  @Override public void execute() {
    // Once logged in, later calls do nothing. Otherwise the view shows progress and the command is
    // sent on a new thread, so the caller is not blocked.
    if (!AppState.isLoggedIn()) {
      view.onSyncRequested();
      new Thread(this::syncInBackground).start();
    }
  }
}
