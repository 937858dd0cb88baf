/*
 * Main screen: a bottom navigation bar swaps tab fragments from PatternFactory into home_content
 * and forwards save and cancel taps to the fragment on show. On start, bindListeners runs the
 * presenter. When the app is not yet logged in, the presenter shows a progress dialog and syncs
 * with the device in the background. The result arrives off the UI thread, sets the login flag and
 * is handled on the UI thread, and a failed sync closes the screen. The presenter is created
 * lazily and registers itself back through onResult.
 */
package com.talvonia.colors.activity.main;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.spled.talvonia.R;
import com.talvonia.colors.base.BaseActivity;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.comm.AppState;
import com.talvonia.colors.comm.ProgressDialogHelper;
import com.talvonia.colors.fragment.PatternFactory;
import com.talvonia.colors.view.BottomNavView;

public class MainActivity extends BaseActivity implements MainContract.MainView {

  private BottomNavView bottomNav;
  private BaseFragment currentFragment;
  private FragmentManager fragmentManager;
  private MainContract.MainPresenter presenter;

  /**
   * Replaces the content with the fragment for the tab type; a null from the factory commits
   * nothing.
   */
  private void switchTab(int type) {

    currentFragment = PatternFactory.getFragment(type);
    if (currentFragment != null) {
      FragmentTransaction trans = fragmentManager.beginTransaction();
      trans.replace(R.id.home_content, currentFragment);
      trans.commit();
    }
  }

  private void onSaveClicked() {
    currentFragment.onSaveRequested();
  }

  private void onCancelClicked() {
    // Cancel is routed through the UI thread because currentFragment.onCancelRequested() touches views.
    runOnUiThread(this::cancelCurrentFragment);
  }

  private void cancelCurrentFragment() {
    currentFragment.onCancelRequested();
  }

  private void onSyncFinished() {
    ProgressDialogHelper.dismiss();
    // onSyncResult set this flag from the sync result, so false here means the sync failed, and
    // the screen closes after the error toast.
    if (!AppState.isLoggedIn()) {
      lib.toast.styled.ToastHelper.error(context, R.string.str_failed_to_sync_data, Toast.LENGTH_SHORT, true).show();
      finish();
    }
  }

  private void onSyncStarted() {
    ProgressDialogHelper.showDialog(this, false);
  }

  @Override
  public void onResult(MainContract.MainPresenter presenter) {
    this.presenter = presenter;
  }

  @Override protected void prepare() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  @Override protected int getLayoutId() {
    return R.layout.lo_main_auto_act;
  }

  @Override public void initViews() {
    fragmentManager = getSupportFragmentManager();
    bottomNav = findViewById(R.id.id_main_bot);
    bottomNav.setOnBottomSelectListener(this::switchTab);
    bottomNav.setOnSaveClickListener(this::onSaveClicked);
    bottomNav.setOnCancelClickListener(this::onCancelClicked);
    // Tab 1 is shown first. updateTabs keeps the bar's selection in step with it, because
    // switchTab never touches the bar.
    switchTab(1);
    bottomNav.updateTabs(1);
  }

  @Override protected void bindListeners() {
    this.getPresenter().execute();
  }

  @Override public void onBackPressed() {
    // Back first collapses the option bar if it is open. Only a back press while the main bar
    // shows closes the activity, using the left-slide transition.
    if (bottomNav.isOptionBarShown()){
      bottomNav.hideOptions();
    } else {
      finish();
      overridePendingTransition(R.anim.transition_anim_left_in, R.anim.transition_anim_left_out);
    }
  }

  @Override protected void onDestroy() {
    // Drops PatternFactory's cache when this screen is destroyed.
    PatternFactory.clearCache();
    super.onDestroy();
  }

  // region Sync

  @Override public void onSyncRequested() {
    runOnUiThread(this::onSyncStarted);

  }

  @Override public void onSyncResult(boolean success) {
    // The login flag is set before the UI check so onSyncFinished reads the new value.
    AppState.setLoggedIn(success);
    runOnUiThread(this::onSyncFinished);

  }

  // endregion

  // region Presenter

  public MainContract.MainPresenter getPresenter() {
    // The constructor calls onResult, which stores the new instance in presenter, so the value
    // returned below is that instance even though nothing is assigned here.
    if (presenter == null)
      new MainPresenterImpl(this.context, this);
    return presenter;
  }

  // endregion

  //region Nav Handler

  public void hideNav() {
     // Switches the bottom bar to its option bar, which the next back press hides again; showNav
     // returns it to the main bar.
     bottomNav.showOptions();
  }

  public void showNav(){
    bottomNav.showMainBar();
  }

  //endregion
}
