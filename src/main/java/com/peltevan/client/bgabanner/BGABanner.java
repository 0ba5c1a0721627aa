/*
 * Hosts a ViewPager with a row of page dots over its bottom edge, all built in code. setViews
 * installs the pages, rebuilds the dots and starts autoPlay, which reposts itself every interval
 * and advances one page unless a finger is down or there is at most one page. Forward moves run as
 * an animated fake drag, so pageChangeDuration sets their speed; wrapping back to the first page
 * jumps. The page-selected callback keeps the highlighted dot in step.
 */
package com.peltevan.client.bgabanner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.peltevan.client.unit.YOzPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Image banner: pages a list of views, moves on by itself every few seconds (paused while a finger
 * is down), with a row of dots for the current page and a page transition effect.
 */
public class BGABanner extends FrameLayout {

    /** Page transition effects. */
    public enum TransitionEffect {
        /** The pages fold like an accordion: each is squeezed towards its outer edge. */
        Accordion
    }

    private static final int AUTO_PLAY_INTERVAL = 3000;

    private final ViewPager viewPager;
    private final LinearLayout points;
    private List<View> views = new ArrayList<>();
    private int pageChangeDuration = 800;
    private boolean touching;

    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            if (views.size() > 1 && !touching) {
                // With three pages and page 2 showing, (2 + 1) % 3 gives 0, so the banner wraps to
                // the first page.
                scrollToPage((viewPager.getCurrentItem() + 1) % views.size());
            }
            // Reposts on every run, even when it skipped, so the loop lasts until its callbacks
            // are removed.
            postDelayed(this, AUTO_PLAY_INTERVAL);
        }
    };

    public BGABanner(Context context) {
        this(context, null);
    }

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        points = new LinearLayout(context);
        points.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.bottomMargin = dp(8);
        addView(points, lp);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPoint(position);
            }
        });
    }

    public void setTransitionEffect(TransitionEffect effect) {
        if (effect == TransitionEffect.Accordion) {
            viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // Pages fully off screen are reset to full width, so a page reused later is
                    // not left squeezed.
                    if (position < -1 || position > 1) {
                        page.setScaleX(1f);
                        return;
                    }
                    page.setPivotX(position < 0 ? 0 : page.getWidth());
                    // At position -0.25 the leaving page pivots on its left edge at scale 0.75; at
                    // 0.25 the incoming one pivots on its right edge, also at 0.75.
                    page.setScaleX(position < 0 ? 1f + position : 1f - position);
                }
            });
        }
    }

    /** Milliseconds one automatic page change takes. */
    public void setPageChangeDuration(int duration) {
        // Only the fake-drag path uses it; wraps to page 0 ignore it.
        pageChangeDuration = duration;
    }

    public void setViews(List<View> views) {
        this.views = views;
        viewPager.setAdapter(new YOzPagerAdapter(views));
        points.removeAllViews();
        for (int i = 0; i < views.size(); i++) {
            View point = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.leftMargin = lp.rightMargin = dp(3);
            points.addView(point, lp);
        }
        points.setVisibility(views.size() > 1 ? VISIBLE : GONE);
        showPoint(0);
        // Removing first keeps repeated setViews calls from stacking several autoPlay loops.
        removeCallbacks(autoPlay);
        postDelayed(autoPlay, AUTO_PLAY_INTERVAL);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Only down and move count as touching; any other action, such as up or cancel, clears it.
        touching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }

    private void scrollToPage(final int page) {
        final int width = viewPager.getWidth();
        // Page 0 is jumped to without animation; if the pager has no width yet or a fake drag
        // cannot begin, a smooth setCurrentItem is used instead.
        if (page == 0 || width == 0 || !viewPager.beginFakeDrag()) {
            viewPager.setCurrentItem(page, page != 0);
            return;
        }
        // Drags by the change in the animated value: with width 1080 and values 0, 300, 1080 it
        // drags by -300 then -780, and a negative drag pulls the next page in.
        ValueAnimator animator = ValueAnimator.ofInt(0, width);
        animator.setDuration(pageChangeDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int dragged;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (viewPager.isFakeDragging()) {
                    viewPager.fakeDragBy(dragged - value);
                }
                dragged = value;
                // Ending the drag at the full width lets the pager settle on the new page.
                if (value == width && viewPager.isFakeDragging()) {
                    viewPager.endFakeDrag();
                }
            }
        });
        animator.start();
    }

    private void showPoint(int position) {
        for (int i = 0; i < points.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.argb(128, 0, 0, 0));
            points.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, 8 dp becomes 8 * 2.75 + 0.5 = 22.5,
        // truncated to 22.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
