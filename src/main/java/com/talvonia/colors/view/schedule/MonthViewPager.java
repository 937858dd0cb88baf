/*
 * ViewPager that shows months on a very long run of pages, where each page's month is its position
 * modulo 12. setUp must run first: it stores the ScheduleStore, installs an adapter of MonthView
 * pages, and adds a listener that passes every selected month to the store and to an optional
 * OnMonthChangedListener. setCurrentItem takes a month index: the first call adds 1200 pages, and
 * later calls move forward to the next page holding that month. The height is fixed at seven cell
 * widths.
 */
package com.talvonia.colors.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MonthViewPager extends ViewPager {

    private OnMonthChangedListener monthListener;
    private ScheduleStore calendarStore;

    /**
     * Width of one day cell in pixels, from 48 dp; it also sets the pager height and is passed to
     * every MonthView.
     */
    private int cellWidth;

    /**
     * True until the first setCurrentItem, which places the pager far from position 0.
     */
    private boolean firstLoad = true;

    public MonthViewPager(Context context) {
        super(context);
        initPager(context, null);
    }

    public MonthViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPager(context, attrs);
    }

    private void initPager(Context context, AttributeSet attrs) {
        // Built in code there are no attributes to read; the parent gives its own params then.
        if (null == getLayoutParams() && null != attrs) {
            this.setLayoutParams(new ViewGroup.LayoutParams(context, attrs));
        }

        cellWidth = ScheduleUtils.dpToPx(context, 48.0F);
    }

    private void notifyMonthChanged(int month) {
        // The store is updated on every month change; the listener is optional.
        calendarStore.setCurrentMonth(month);
        if (null != monthListener) {
            monthListener.onMonthChanged(month);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to 7 cells, 336 dp at 48 dp each, whatever the parent asks; the width
        // spec passes through unchanged.
        int fixedHeightSpec = MeasureSpec.makeMeasureSpec(cellWidth * 7, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, fixedHeightSpec);
    }

    @Override
    public void setCurrentItem(int item) {
        if (firstLoad) {
            firstLoad = false;

            // Start far into the pager so it can also be swiped backwards
            item = item + 100 * 12;
            // For item 3 this lands on page 1203, and 1203 % 12 = 3, so the page shows the asked
            // month.
            super.setCurrentItem(item);
        } else {
            // Later calls only move forward: from page 1205 (month 5), asking for month 2 gives
            // target 2 <= 5, so 14, offset 9 and page 1214, which is month 2; asking for the
            // current month moves a full year ahead.
            int currentItem = getCurrentItem() % 12;
            int target = item;
            if (target <= currentItem) {
                target += 12;
            }
            int offset = target - currentItem;
            super.setCurrentItem(getCurrentItem() + offset);
        }
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    /**
     * Set up month-by-month pager.
     *
     * @param manager Event manager
     */
    public void setUp(ScheduleStore manager) {
        calendarStore = manager;
        setAdapter(new MonthPagerAdapter(getContext(), cellWidth));
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                notifyMonthChanged(position % 12);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

        });
        // Month 0 is reported directly before moving to page 1200, which is also month 0.
        notifyMonthChanged(0);
        setCurrentItem(0);
    }

    public interface OnMonthChangedListener {
        void onMonthChanged(int month);
    }

    private final class MonthPagerAdapter extends PagerAdapter {
        private Context context;
        private int cellWidth;

        MonthPagerAdapter(Context context, int cellWidth) {
            this.context = context;
            this.cellWidth = cellWidth;
        }

        @Override
        public int getCount() {
            // 1,200,000 pages, that is 100,000 years of months, so swiping from page 1200 seldom
            // reaches either end.
            return 12 * 100000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new MonthView is built for each page position and shares the store; the tag keeps
            // the absolute position.
            MonthView view = new MonthView(context, calendarStore, position % 12, cellWidth);
            view.setTag(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are removed when the pager drops them, so only nearby months remain as
            // children for refreshPages in MonthLayout.
            container.removeView((MonthView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

}
