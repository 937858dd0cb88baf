package com.popup.anchor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Stand-in for the anchored popup library (not served by any registry): a PopupWindow built from
 * a layout and shown next to an anchor view.
 */
public class AnchorPopup {

    public static final int Y_ABOVE = 1;
    public static final int Y_BELOW = 2;

    private final Context context;
    private final PopupWindow window;
    private View contentView;

    public AnchorPopup(Context context) {
        this.context = context;
        this.window = new PopupWindow(context);
    }

    public AnchorPopup setContentView(int layoutId) {
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        return this;
    }

    public AnchorPopup setAnimationStyle(int style) {
        window.setAnimationStyle(style);
        return this;
    }

    public AnchorPopup setFocusable(boolean focusable) {
        window.setFocusable(focusable);
        window.setOutsideTouchable(focusable);
        return this;
    }

    public AnchorPopup build() {
        window.setContentView(contentView);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    public <T extends View> T findViewById(int id) {
        return contentView.findViewById(id);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    /**
     * yGravity: Y_ABOVE or Y_BELOW the anchor, anything else over its middle; xGravity 0 centres
     * the popup on the anchor, anything else aligns their left edges. x and y are added offsets.
     */
    public void showAtAnchor(View anchor, int yGravity, int xGravity, int x, int y) {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int offsetX = xGravity == 0 ? (anchor.getWidth() - width) / 2 : 0;
        int offsetY;
        if (yGravity == Y_BELOW) {
            offsetY = 0;
        } else if (yGravity == Y_ABOVE) {
            offsetY = -(anchor.getHeight() + height);
        } else {
            offsetY = -(anchor.getHeight() + height) / 2;
        }
        window.showAsDropDown(anchor, offsetX + x, offsetY + y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
