package com.evmerix.android.common;

/**
 * this is an interface which makes files in recycle view classes can
 * load more items when the bottom of the recycle view is reached.
 */

public interface OnLoadMoreListener {
    /**
     * Called when the list has scrolled to its last item.
     */
    void onLoadMore();
}
