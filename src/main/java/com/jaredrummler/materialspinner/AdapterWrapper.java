/*
 * Wraps a ListAdapter for the spinner dropdown so that the selected entry is hidden. getCount
 * reports one fewer row and getItem skips past selectedIndex, unless the hint is disabled or there
 * is a single item. getItemAt reads the wrapped adapter by its raw position, without the skip.
 */
package com.jaredrummler.materialspinner;

import android.content.Context;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

final class AdapterWrapper extends SpinnerBaseAdapter {

  private final ListAdapter adapter;

  public AdapterWrapper(Context context, ListAdapter adapter) {
    super(context);
    this.adapter = adapter;
  }

  @Override
  public Object getItemAt(int position) {
    return adapter.getItem(position);
  }

  @Override
  public List<Object> getItems() {
    List<Object> items = new ArrayList<>();
    for (int x = 0; x < getCount(); x++) {
      items.add(getItem(x));
    }
    return items;
  }

  @Override
  public int getCount() {
    int count = adapter.getCount();
    // Example: five wrapped items with the hint on give four rows.
    return count == 1 || isHintDisabled() ? count : count - 1;
  }

  @Override
  public Object getItem(int position) {
    // With index 1 selected, position 1 reads wrapped position 2, unless the hint is off or there
    // is only one item.
    if (!isHintDisabled() && position >= getSelectedIndex() && adapter.getCount() != 1) {
      return adapter.getItem(position + 1);
    } else {
      return adapter.getItem(position);
    }
  }
}
