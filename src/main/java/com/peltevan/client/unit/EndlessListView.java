package com.peltevan.client.unit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that asks its listener for the next page when the last row comes into view. One
 * request at a time: the list asks again only after loadMoreCompleat(), and stops asking once the
 * listener answers that no more pages follow.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        /** Loads the next page; returns whether more pages may follow. */
        boolean onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private boolean loading;
    private boolean hasMore = true;

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
        hasMore = true;
    }

    /** A new adapter starts a new list (a tab or a filter), which may have pages again. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        hasMore = true;
        super.setAdapter(adapter);
    }

    public void loadMoreCompleat() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onLoadMoreListener != null && !loading && hasMore && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            hasMore = onLoadMoreListener.onLoadMore();
            if (!hasMore)
                loading = false;
        }
    }
}
