/*
 * Tells a single optional listener each time the scroll offset changes, after ScrollView has
 * handled the change. The listener gets this view along with the new and old left and top offsets.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener each time it scrolls.
 */
public class NotifyingScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener onScrollChangedListener;

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener the view scrolls like a plain ScrollView. Setting a listener replaces
        // the earlier one.
        if (onScrollChangedListener != null)
            onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
