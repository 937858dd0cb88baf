package com.yanzhenjie.recyclerview.swipe;

/**
 * Stand-in for the swipe-menu library (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is built
 * on the old support library, not AndroidX): told of a tap on a revealed menu item; the bridge
 * gives the item's index in its menu, position is the row's adapter position.
 */
public interface SwipeMenuItemClickListener {

    void onItemClick(SwipeMenuBridge bridge, int position);
}
