package com.yanzhenjie.recyclerview.swipe;

/**
 * Stand-in for the swipe-menu library (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is built
 * on the old support library, not AndroidX): handed to the click listener for a tapped menu item.
 */
public class SwipeMenuBridge {

    private final SwipeMenuRecyclerView list;
    private final int position;

    SwipeMenuBridge(SwipeMenuRecyclerView list, int position) {
        this.list = list;
        this.position = position;
    }

    /**
     * The tapped item's index in its menu, in the order the items were added.
     */
    public int getPosition() {
        return position;
    }

    public void closeMenu() {
        list.closeMenu();
    }
}
