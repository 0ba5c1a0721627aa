/*
 * A tab strip is built for a ViewPager. setViewPager makes one equal-width text tab for each page
 * of the pager's adapter, and a tap on a tab selects that page. It also installs its own page
 * listener on the pager, which only forwards events to the listener given through
 * setOnPageChangeListener. The strip does not recolour tabs when the page changes: callers call
 * SetTabTextColor for that, and call SetNewStatus to mark tabs with a red dot.
 */
package com.peltevan.client.tab_strip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One tab per page of a ViewPager, titled by the adapter's page titles: a tap shows that page.
 * The selected tab's text is coloured, and a tab with news gets a red dot.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The colour of the chosen tab; every tab starts in NORMAL_COLOR.
     */
    private static final int SELECTED_COLOR = Color.parseColor("#1E6FD9");
    private static final int NORMAL_COLOR = Color.parseColor("#686868");

    private final LinearLayout tabsContainer;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport stretches the container to the strip's width, so the weights share
        // it out.
        setFillViewport(true);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // This replaces any listener already on the pager. Others must register through
        // setOnPageChangeListener, which works before or after this call because the delegate is
        // read at each event.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (delegatePageListener != null)
                    delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (delegatePageListener != null)
                    delegatePageListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null)
                    delegatePageListener.onPageScrollStateChanged(state);
            }
        });
        // Clears old tabs, so a second call rebuilds the strip instead of adding more tabs.
        tabsContainer.removeAllViews();
        // The pager needs its adapter before this call. The page count is read only here, so later
        // changes appear only after calling again.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // The padding is in raw pixels, not dp.
            tab.setPadding(24, 16, 24, 16);
            tab.setTextColor(NORMAL_COLOR);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the field, so a tab drives whichever pager was set last.
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    /** Colours the tab at position as selected and the others as normal. */
    public void SetTabTextColor(int position) {
        // A position outside the tabs, such as -1, leaves every tab in the normal colour.
        for (int i = 0; i < tabsContainer.getChildCount(); i++)
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
    }

    /** One flag per tab, in tab order: a red dot marks the tabs with news of this delivery type. */
    public void SetNewStatus(ArrayList<Boolean> aryNewStatus, String type) {
        // Runs to the shorter of tabs and flags. Extra flags are ignored, and tabs beyond the list
        // keep their current dot.
        for (int i = 0; i < tabsContainer.getChildCount() && i < aryNewStatus.size(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            ShapeDrawable dot = null;
            if (aryNewStatus.get(i)) {
                dot = new ShapeDrawable(new OvalShape());
                dot.getPaint().setColor(Color.RED);
                dot.setIntrinsicWidth(12);
                dot.setIntrinsicHeight(12);
            }
            // A null drawable clears the dot from a tab that is no longer flagged.
            tab.setCompoundDrawablesWithIntrinsicBounds(null, null, dot, null);
            // Flagged tabs are tagged with the type plus ":new"; other tabs get the bare type.
            tab.setTag(type + (aryNewStatus.get(i) ? ":new" : ""));
        }
    }
}
