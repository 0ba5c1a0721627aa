package com.peltevan.client.swipemenulistview;

/**
 * Builds the menu a row of a SwipeMenuListView reveals; called once for each row view.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
