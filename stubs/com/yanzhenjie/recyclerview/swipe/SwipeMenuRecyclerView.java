package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the swipe-menu library (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is built
 * on the old support library, not AndroidX): a RecyclerView whose rows slide sideways under a
 * horizontal drag. The slide uncovers the menu items the SwipeMenuCreator gives for that row (drag
 * left: the right menu, drag right: the left menu), drawn in the gap next to the row; let go past
 * half the menu's width the row stays open, otherwise it closes. A tap on an uncovered item reaches
 * the SwipeMenuItemClickListener; a tap anywhere else closes the menu.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    private interface ItemVisitor {
        /** Returns true to stop the visit. */
        boolean visit(SwipeMenuItem item, int index, RectF rect);
    }

    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SwipeMenuCreator menuCreator;
    private SwipeMenuItemClickListener menuItemClickListener;

    // The row that is sliding or open, and its menus.
    private View swipedRow;
    private SwipeMenu leftMenu;
    private SwipeMenu rightMenu;

    // The current gesture: handled here (tracking), and past the slop sideways (dragging).
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslation;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, State state) {
                drawMenu(canvas);
            }
        });
    }

    public void setSwipeMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setSwipeMenuItemClickListener(SwipeMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            dragging = false;
            // While a row is open, the whole next gesture is ours: a menu tap, a drag or a close.
            tracking = swipedRow != null;
            startTranslation = tracking ? swipedRow.getTranslationX() : 0;
            if (tracking) {
                return true;
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !tracking) {
            float dx = e.getX() - downX;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)
                    && startSwipe(downX, downY)) {
                tracking = true;
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!tracking) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - downX;
                dragging |= Math.abs(dx) > touchSlop;
                if (dragging) {
                    slide(startTranslation + dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settle();
                } else {
                    tap(e.getX(), e.getY());
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                settle();
                tracking = false;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        if (child == swipedRow) {
            closeMenu();
        }
    }

    void closeMenu() {
        if (swipedRow != null) {
            swipedRow.setTranslationX(0);
            invalidate();
        }
        swipedRow = null;
        leftMenu = null;
        rightMenu = null;
    }

    private boolean startSwipe(float x, float y) {
        View row = findChildViewUnder(x, y);
        int position = (row == null) ? NO_POSITION : getChildAdapterPosition(row);
        if (menuCreator == null || position == NO_POSITION) {
            return false;
        }
        SwipeMenu left = new SwipeMenu();
        SwipeMenu right = new SwipeMenu();
        menuCreator.onCreateMenu(left, right, position);
        if (left.width() == 0 && right.width() == 0) {
            return false;
        }
        swipedRow = row;
        leftMenu = left;
        rightMenu = right;
        return true;
    }

    private void slide(float translation) {
        swipedRow.setTranslationX(Math.max(-rightMenu.width(), Math.min(leftMenu.width(), translation)));
        invalidate();
    }

    /**
     * The row jumps straight to open or closed here; the library scrolls it there with an
     * animation.
     */
    private void settle() {
        if (swipedRow == null) {
            return;
        }
        float translation = swipedRow.getTranslationX();
        int width = (translation < 0) ? rightMenu.width() : leftMenu.width();
        if (translation == 0 || Math.abs(translation) * 2 < width) {
            closeMenu();
        } else {
            slide(Math.signum(translation) * width);
        }
    }

    private void tap(float x, float y) {
        final int[] tapped = { -1 };
        if (revealed().contains(x, y)) {
            visitItems((item, index, rect) -> {
                if (rect.contains(x, y)) {
                    tapped[0] = index;
                }
                return tapped[0] != -1;
            });
        }
        int position = getChildAdapterPosition(swipedRow);
        if (tapped[0] != -1 && menuItemClickListener != null && position != NO_POSITION) {
            menuItemClickListener.onItemClick(new SwipeMenuBridge(this, tapped[0]), position);
        } else {
            closeMenu();
        }
    }

    /**
     * The gap the row's slide has opened; empty while no row is slid.
     */
    private RectF revealed() {
        if (swipedRow == null || swipedRow.getTranslationX() == 0) {
            return new RectF();
        }
        float translation = swipedRow.getTranslationX();
        float left = (translation < 0) ? swipedRow.getRight() + translation : swipedRow.getLeft();
        float right = (translation < 0) ? swipedRow.getRight() : swipedRow.getLeft() + translation;
        return new RectF(left, swipedRow.getTop(), right, swipedRow.getBottom());
    }

    /**
     * The items of the uncovered menu lie side by side in their added order: the right menu starts
     * at the row's moving edge, the left menu ends there.
     */
    private void visitItems(ItemVisitor visitor) {
        if (swipedRow == null || swipedRow.getTranslationX() == 0) {
            return;
        }
        float translation = swipedRow.getTranslationX();
        SwipeMenu menu = (translation < 0) ? rightMenu : leftMenu;
        float x = (translation < 0)
                ? swipedRow.getRight() + translation : swipedRow.getLeft() + translation - menu.width();
        for (int i = 0; i < menu.items().size(); i++) {
            SwipeMenuItem item = menu.items().get(i);
            int rowHeight = swipedRow.getHeight();
            float height = (item.height() == ViewGroup.LayoutParams.MATCH_PARENT) ? rowHeight : item.height();
            float top = swipedRow.getTop() + (rowHeight - height) / 2f;
            if (visitor.visit(item, i, new RectF(x, top, x + item.width(), top + height))) {
                return;
            }
            x += item.width();
        }
    }

    private void drawMenu(Canvas canvas) {
        RectF gap = revealed();
        if (gap.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.clipRect(gap);
        visitItems((item, index, rect) -> {
            paint.setColor(item.backgroundColor());
            canvas.drawRect(rect, paint);
            if (item.text() != null) {
                paint.setColor(item.textColor());
                float baseline = rect.centerY() - (paint.descent() + paint.ascent()) / 2f;
                canvas.drawText(item.text(), rect.centerX(), baseline, paint);
            }
            return false;
        });
        canvas.restore();
    }
}
