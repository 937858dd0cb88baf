/*
 * Backs the spinner with a List and hides the selected entry from getCount and getItem in the same
 * way as the wrapper, while getItemAt indexes the list directly.
 */
package com.jaredrummler.materialspinner;

import android.content.Context;

import java.util.List;

public class ListSpinnerAdapter<T> extends SpinnerBaseAdapter<T> {

  private final List<T> items;

  public ListSpinnerAdapter(Context context, List<T> items) {
    super(context);
    this.items = items;
  }

  @Override
  public T getItemAt(int position) {
    return items.get(position);
  }

  @Override
  public List<T> getItems() {
    // Returns the held list itself, with the selected entry included.
    return items;
  }

  @Override
  public int getCount() {
    int count = items.size();
    return count == 1 || isHintDisabled() ? count : count - 1;
  }

  @Override
  public T getItem(int position) {
    if (!isHintDisabled() && position >= getSelectedIndex() && items.size() != 1) {
      return items.get(position + 1);
    } else {
      return items.get(position);
    }
  }
}
