package com.jaredrummler.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * A text view that shows the selected item; a click drops down the other items, and picking one
 * selects it and tells the listener. Setting the items or the index in code tells no one.
 */
public class MaterialSpinner extends TextView {

  private final ListView listView;
  private final PopupWindow popupWindow;
  private ListSpinnerAdapter<Object> adapter;
  private int selectedIndex;
  private OnItemSelectedListener onItemSelectedListener;
  private OnSpinnerLongClickListener onSpinnerLongClickListener;

  public MaterialSpinner(Context context) {
    this(context, null);
  }

  public MaterialSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    listView = new ListView(context);
    // The final true makes the popup focusable, so it takes key input such as back while open.
    popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    listView.setOnItemClickListener((parent, view, position, id) -> {
      // Rows skip the selected item, so the row position is mapped back to an index into the full
      // item list.
      int index = toItemIndex(position);
      // Selection and text are updated before the listener runs, so getSelectedIndex() already
      // returns index inside the callback.
      setSelectedIndex(index);
      popupWindow.dismiss();
      if (onItemSelectedListener != null) {
        // The item passed comes from the full list at the mapped index, not from the tapped row.
        onItemSelectedListener.onItemSelected(this, index, id, adapter.getItemAt(index));
      }
    });
    listView.setOnItemLongClickListener((parent, view, position, id) -> {
      // Returning false leaves the long press unhandled when no listener is set.
      if (onSpinnerLongClickListener == null) {
        return false;
      }
      int index = toItemIndex(position);
      popupWindow.dismiss();
      // Same mapping as a click, but the selection is left unchanged.
      onSpinnerLongClickListener.onItemLongClick(this, index, id, adapter.getItemAt(index));
      return true;
    });
    setOnClickListener(v -> expand());
  }

  /**
   * The dropdown hides the selected item, so a row at or after it stands for the next item.
   */
  private int toItemIndex(int position) {
    // With a hint, the row for the selected item is hidden, so later rows shift by one. With items
    // A, B, C and index 1 selected, the rows are A and C, and row 1 maps to item 2. A single item
    // is never shifted.
    if (!adapter.isHintDisabled() && position >= selectedIndex && adapter.getItems().size() != 1) {
      return position + 1;
    }
    return position;
  }

  private void expand() {
    // Without items the click does nothing.
    if (adapter == null || adapter.getCount() == 0) {
      return;
    }
    // Before layout the width is 0, so the popup sizes to its content.
    popupWindow.setWidth(getWidth() > 0 ? getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
    popupWindow.showAsDropDown(this);
  }

  @SafeVarargs
  public final <T> void setItems(T... items) {
    setItems(Arrays.asList(items));
  }

  @SuppressWarnings("unchecked")
  public <T> void setItems(List<T> items) {
    // Each call builds a new adapter.
    adapter = new ListSpinnerAdapter<>(getContext(), (List<Object>) items);
    // The rows take the text colour from this moment; later colour changes reach them only through
    // another setItems.
    adapter.setTextColor(getCurrentTextColor());
    listView.setAdapter(adapter);
    // The first item is shown without calling the listener. With an empty list the index is
    // rejected and the old text and index stay.
    setSelectedIndex(0);
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Shows the item at index without calling the listener; an index outside the items is ignored.
   */
  public void setSelectedIndex(int index) {
    // A call before setItems is ignored in the same way.
    if (adapter == null || index < 0 || index >= adapter.getItems().size()) {
      return;
    }
    selectedIndex = index;
    adapter.setSelectedIndex(index);
    // The rows are rebuilt so the dropdown hides the newly selected item.
    adapter.notifyDataSetChanged();
    setText(adapter.getItemAt(index).toString());
  }

  public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    onItemSelectedListener = listener;
  }

  public void setOnSpinnerLongClick(OnSpinnerLongClickListener listener) {
    onSpinnerLongClickListener = listener;
  }

  public interface OnItemSelectedListener {
    void onItemSelected(MaterialSpinner view, int position, long id, Object item);
  }

  /**
   * A long press on an item of the dropdown; position is the item's index in the spinner's items.
   */
  public interface OnSpinnerLongClickListener {
    void onItemLongClick(MaterialSpinner view, int position, long id, Object item);
  }
}
