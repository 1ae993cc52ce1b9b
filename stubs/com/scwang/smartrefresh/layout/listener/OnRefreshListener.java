/*
 * Stand-in for SmartRefreshLayout (com.scwang.smartrefresh): v1 is not served, and its AndroidX
 * successor is built against the old support library, so it does not link here. Called when the
 * user pulls the layout down far enough to refresh.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
