package com.yanzhenjie.recyclerview.swipe;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-menu library (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is built
 * on the old support library, not AndroidX): the items of one side of a row, in the order added.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> items() {
        return items;
    }

    int width() {
        int width = 0;
        for (SwipeMenuItem item : items) {
            width += item.width();
        }
        return width;
    }
}
