/*
 * Full-screen host that shows one fragment at a time in the id_content container, chosen by
 * numeric id from PatternFactory. initViews fetches the support FragmentManager before the first
 * showFragment call, because showFragment uses it on every call. The first screen is whatever
 * PatternFactory returns for id 6. The back button in the layout runs the normal back handling.
 */
package com.talvonia.colors.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.spled.talvonia.R;
import com.talvonia.colors.base.BaseActivity;
import com.talvonia.colors.base.BaseFragment;
import com.talvonia.colors.fragment.PatternFactory;

public class NetworkConfigActivity extends BaseActivity {

  private FragmentManager fragmentManager;
  private BaseFragment fragment;

  private void onBackClicked(View view) {
    onBackPressed();
  }

  /**
   * Replaces whatever is in id_content with the fragment for id. If PatternFactory returns null,
   * nothing is committed and the old fragment stays visible, although the field now holds null.
   * With anim set, the two branches pass mirrored enter and exit pairs to setCustomAnimations, so
   * reverse plays the slide in the opposite direction.
   */
  public void showFragment(int id,Bundle args, boolean anim, boolean reverse) {

    fragment = PatternFactory.getFragment(id);
    if (fragment != null) {
      if (args != null)
        fragment.setArguments(args);
      FragmentTransaction tran;
      if (anim) {
        if (reverse)
          tran = fragmentManager.beginTransaction()
              .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_right_in,
                  R.anim.slide_left_out);
        else
          tran = fragmentManager.beginTransaction()
              .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in,
                  R.anim.slide_right_out);
      } else {
        tran = fragmentManager.beginTransaction();
      }
      tran.replace(R.id.id_content, fragment).commit();
    }
  }

  public void showFragment(int id, boolean anim) {
    showFragment(id, null, anim, false);
  }

  @Override protected void prepare() {
    super.prepare();
    // Lets the layout draw under a transparent status bar while keeping stable insets; below
    // Lollipop the window keeps its default bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  @Override protected int getLayoutId() {
    return R.layout.lo_network_config_fm_act;
  }

  @Override protected void initViews() {
    fragmentManager = getSupportFragmentManager();
    showFragment(6,false);
    findViewById(R.id.id_main_back).setOnClickListener(this::onBackClicked);
  }

  @Override protected void bindListeners() {

  }
}
