package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;

/**
 * Stand-in for the swipe-menu library (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is built
 * on the old support library, not AndroidX): one menu item, a coloured box with a label. Width and
 * height are in pixels; a height of MATCH_PARENT (-1) takes the row's height.
 */
public class SwipeMenuItem {

    private int width;
    private int height;
    private int backgroundColor;
    private int textColor;
    private String text;

    /**
     * Ignores the context, which the library keeps for loading resources by id.
     */
    public SwipeMenuItem(Context context) {
    }

    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }

    public SwipeMenuItem setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public SwipeMenuItem setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public SwipeMenuItem setText(String text) {
        this.text = text;
        return this;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    int backgroundColor() {
        return backgroundColor;
    }

    int textColor() {
        return textColor;
    }

    String text() {
        return text;
    }
}
