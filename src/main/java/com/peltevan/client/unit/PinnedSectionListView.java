/*
 * Subclasses the library's list view and re-declares its adapter interface in this package, so
 * code can name these types without any change in behaviour.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ListView with pinned section headers, on the pinned-section-listview library.
 */
public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

    public interface PinnedSectionListAdapter extends de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter {
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
