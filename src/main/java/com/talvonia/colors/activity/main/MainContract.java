/*
 * Pairs the main screen's presenter, run through Action, with a view that receives it and hears
 * when a sync starts and how it ended.
 */
package com.talvonia.colors.activity.main;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;

class MainContract {

  interface MainPresenter extends Action {
  }

  interface MainView extends ResultListener<MainPresenter> {
    void onSyncRequested();

    void onSyncResult(boolean success);
  }
}
