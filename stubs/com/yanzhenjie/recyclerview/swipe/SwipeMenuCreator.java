package com.yanzhenjie.recyclerview.swipe;

/**
 * Stand-in for the swipe-menu library (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is built
 * on the old support library, not AndroidX): fills the left and right menus of the row at the
 * given adapter position when a swipe on it starts.
 */
public interface SwipeMenuCreator {

    void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position);
}
