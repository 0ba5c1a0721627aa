/*
 * Serves pages from a list of views supplied by the caller. instantiateItem attaches the view at
 * that position and returns the view itself as the page key. destroyItem detaches it again, and
 * isViewFromObject matches by identity.
 */
package com.peltevan.client.unit;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a fixed list of views; each view is its own page key.
 */
public class YOzPagerAdapter extends PagerAdapter {

    private List<View> views;

    public YOzPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so each view in the list must not already be attached
        // elsewhere.
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
