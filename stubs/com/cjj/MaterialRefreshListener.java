// Stand-in for MaterialRefreshListener of MaterialRefreshLayout (com.cjj), the listener the list
// screens give their refresh layout; no registry serves it.
package com.cjj;

public abstract class MaterialRefreshListener {

    /** A refresh: pulled down, or started by MaterialRefreshLayout.autoRefresh(). */
    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    /** A load-more: the list was pulled up at its last item while load-more is on. */
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
    }

    /** The refresh has ended (MaterialRefreshLayout.finishRefresh()). */
    public void onfinish() {
    }
}
