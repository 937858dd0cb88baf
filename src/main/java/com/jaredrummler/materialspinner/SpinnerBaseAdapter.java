/*
 * Holds the state that every spinner adapter shares: the selected index, the hint flag, the text
 * color and the row background. It builds each dropdown row as a TextView showing
 * getItem(position).toString(). Subclasses decide how items are read, and their getItem and
 * getCount hide the selected entry, so getView and getItemText work on the filtered positions.
 * Rows are recycled through a holder kept in the view's tag.
 */
package com.jaredrummler.materialspinner;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Base class for the Spinner adapter
 */
public abstract class SpinnerBaseAdapter<T> extends BaseAdapter {

  private final Context context;
  private int textColor;
  private int backgroundRes;
  /**
   * Starts at 0, so with the hint on the first item is hidden until this is set.
   */
  private int selectedIndex;
  private boolean hintDisabled;

  public SpinnerBaseAdapter(Context context) {
    this.context = context;
  }

  public abstract T getItemAt(int position);

  public abstract List<T> getItems();

  @Override
  public abstract T getItem(int position);

  @Override
  public long getItemId(int position) {
    // Ids are filtered positions, not stable per item.
    return position;
  }

  @Override
  public abstract int getCount();

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    TextView textView;
    if (view == null) {
      // Color, background and text direction are applied only when a row is inflated, so a
      // recycled row keeps the styling it was made with.
      view = LayoutInflater.from(context).inflate(R.layout.ms__list_item, parent, false);
      textView = view.findViewById(R.id.tv_tinted_spinner);
      textView.setTextColor(textColor);
      // Zero means no background resource was given.
      if (backgroundRes != 0) {
        textView.setBackgroundResource(backgroundRes);
      }
      // Layout direction is available only from API 17, hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
          && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
        textView.setTextDirection(View.TEXT_DIRECTION_RTL);
      }
      view.setTag(new SpinnerViewHolder(textView));
    } else {
      textView = ((SpinnerViewHolder)view.getTag()).textView;
    }

    textView.setText(getItemText(position));
    return view;
  }

  public String getItemText(int position) {
    return getItem(position).toString();
  }

  public void setHintDisabled(boolean disabled) {
    hintDisabled = disabled;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  public boolean isHintDisabled() {
    return hintDisabled;
  }

  public SpinnerBaseAdapter<T> setTextColor(int textColor) {
    this.textColor = textColor;
    return this;
  }

  public SpinnerBaseAdapter<T> setBackgroundResource(int res) {
    this.backgroundRes = res;
    return this;
  }

  private static class SpinnerViewHolder {
    private TextView textView;

    private SpinnerViewHolder(TextView textView) {
      this.textView = textView;
    }
  }
}
