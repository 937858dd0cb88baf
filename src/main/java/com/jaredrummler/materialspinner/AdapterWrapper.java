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
    // The selected entry is always hidden here, with no hint or single-item exception.
    return adapter.getCount() - 1;
  }

  @Override
  public Object getItem(int position) {
    // With index 1 selected, position 1 reads wrapped position 2.
    if (position >= getSelectedIndex()) {
      return adapter.getItem(position + 1);
    } else {
      return adapter.getItem(position);
    }
  }
}
