// Stand-in for MaterialRefreshLayout (com.cjj), the pull-to-refresh layout around the app's lists;
// no registry serves it. The pull-down refresh is the support library's SwipeRefreshLayout; a
// load-more fires when the user scrolls or pulls up the list inside at its last item.
package com.cjj;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * This stub is built on SwipeRefreshLayout, so a pull-down shows its spinner rather than the
 * library's own header. Load-more has no footer view and fires from a scroll-state change at the
 * list's last item.
 */
public class MaterialRefreshLayout extends SwipeRefreshLayout {

    private MaterialRefreshListener listener;
    private boolean loadMore;
    private boolean loadingMore;

    public MaterialRefreshLayout(Context context) {
        super(context);
    }

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof AbsListView) {
            ((AbsListView) child).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // a drag, a fling or its stop, with the last item fully in view
                    int count = view.getCount();
                    if (count > 0 && view.getLastVisiblePosition() == count - 1
                            && !view.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                }
            });
        }
    }

    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public void setMaterialRefreshListener(final MaterialRefreshListener listener) {
        this.listener = listener;
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(MaterialRefreshLayout.this);
            }
        });
    }

    /** Starts a refresh as if the list had been pulled down. */
    public void autoRefresh() {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    /** Ends the refresh. */
    public void finishRefresh() {
        setRefreshing(false);
        if (listener != null) {
            listener.onfinish();
        }
    }

    /** Ends the load-more. */
    public void finishRefreshLoadMore() {
        loadingMore = false;
    }

    private void startLoadMore() {
        if (loadMore && !loadingMore && !isRefreshing() && listener != null) {
            loadingMore = true;
            listener.onRefreshLoadMore(this);
        }
    }
}
