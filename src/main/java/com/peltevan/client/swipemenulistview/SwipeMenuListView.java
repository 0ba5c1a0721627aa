/*
 * Swipe menus for list rows are driven by a single openPosition index. Each touch gesture records
 * its start point and row, in onInterceptTouchEvent and again in onTouchEvent. A move that counts
 * as horizontal is stolen from the row and handled in onTouchEvent: a leftward move opens that
 * row, and a rightward move closes it if it is the open row. Every change to openPosition calls
 * invalidateViews, so the rows bind again through MenuAdapter. MenuAdapter wraps the caller's
 * adapter and builds each row as its content beside a strip of menu buttons. Only the strip of the
 * open row is visible.
 */
package com.peltevan.client.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows reveal a menu on their right: a swipe to the left (or smoothOpenMenu)
 * opens it for one row at a time, a swipe to the right or a tap on another row closes it. A tap on
 * a menu item reaches the OnMenuItemClickListener; the menu closes unless the listener returns
 * true.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * While this is null, isHorizontalSwipe is false, so no swipe is recognised, and new rows get
     * an empty menu.
     */
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * The one adapter position whose menu is shown, or INVALID_POSITION when none is open.
     */
    private int openPosition = INVALID_POSITION;
    private float downX, downY;
    /**
     * Set to INVALID_POSITION once a swipe acts, so later moves in the same gesture fail
     * isHorizontalSwipe and cannot act again.
     */
    private int downPosition = INVALID_POSITION;
    /**
     * Marks the current gesture as used by a swipe, so ACTION_UP does not treat it as a tap.
     */
    private boolean swiped;
    /**
     * The distance in pixels, scaled for the screen's density, that a horizontal move must exceed
     * before it counts.
     */
    private final int touchSlop;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        // Makes every visible row bind again through MenuAdapter.getView.
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void smoothOpenMenu(int position) {
        // Only one index is kept, so opening a row replaces any row that was open before.
        openPosition = position;
        invalidateViews();
    }

    private void closeMenu() {
        // Skips the redraw when nothing is open.
        if (openPosition != INVALID_POSITION) {
            openPosition = INVALID_POSITION;
            invalidateViews();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Positions of the old adapter mean other rows, so any open menu is dropped.
        openPosition = INVALID_POSITION;
        // getAdapter now returns the wrapper; callers reach their own adapter through
        // getWrappedAdapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down is recorded here as well, because a row that consumes ACTION_DOWN keeps it from
        // reaching onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
            swiped = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            // Returning true takes the gesture from the row: the children get ACTION_CANCEL and
            // later events go to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiped = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalSwipe(ev)) {
                    // Example: with a slop of 16, a touch goes down at x=300 on row 4 and moves to
                    // x=250 with 5 px of vertical change. Then dx=50 exceeds both 16 and 5, and
                    // 250<300, so openPosition becomes 4.
                    if (ev.getX() < downX) {
                        smoothOpenMenu(downPosition);
                    } else if (downPosition == openPosition) {
                        closeMenu();
                    }
                    downPosition = INVALID_POSITION;
                    swiped = true;
                    // A cancelling copy of the event ends ListView's own press and drag state, so
                    // no click or scroll follows. The copy is recycled, and the original event
                    // stays the caller's.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on any row other than the open one, or on empty space, closes the menu. A
                // tap on the open row leaves it open, so its buttons can be pressed.
                if (!swiped && downPosition != openPosition) {
                    closeMenu();
                }
                break;
        }
        // Events that are not used as swipes still reach ListView for scrolling and item clicks.
        return super.onTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // Example: dx=30 and dy=40 is a vertical scroll, not a swipe, because the horizontal
        // distance must exceed both the slop and the vertical distance.
        return downPosition != INVALID_POSITION && menuCreator != null
                && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    /** Puts each row of the given adapter beside its menu, which shows for the open row only. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            // The wrapped adapter gets the content child as its convertView, so it can recycle its
            // own view.
            View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
            // A row is built only when there is none, or when the wrapped adapter returned a
            // different view. Otherwise the row and its menu buttons are reused as they are.
            if (row == null || row.getChildAt(0) != content) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Width 0 with weight 1 lets the content take whatever width the menu's items
                // leave.
                row.addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                LinearLayout menuView = new LinearLayout(getContext());
                row.addView(menuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                // The tag keeps the SwipeMenu, so a reused row hands the same menu to its click
                // listeners.
                row.setTag(menu);
                for (SwipeMenuItem item : menu.getMenuItems()) {
                    ImageView button = new ImageView(getContext());
                    button.setImageResource(item.getIcon());
                    button.setBackground(item.getBackground());
                    button.setScaleType(ImageView.ScaleType.CENTER);
                    menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                }
            }
            final SwipeMenu menu = (SwipeMenu) row.getTag();
            ViewGroup menuView = (ViewGroup) row.getChildAt(1);
            // Click listeners are set on every bind, because a recycled row now stands for a
            // different position. The index is the button's place in the menu.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                final int index = i;
                menuView.getChildAt(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu closes when there is no listener or when the listener returns
                        // false; returning true keeps it open.
                        if (onMenuItemClickListener == null
                                || !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                            closeMenu();
                        }
                    }
                });
            }
            // With GONE, a closed row's content gets the full width.
            menuView.setVisibility(position == openPosition ? VISIBLE : GONE);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types come from the wrapped adapter, so ListView recycles rows only among items
            // of the same type.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
