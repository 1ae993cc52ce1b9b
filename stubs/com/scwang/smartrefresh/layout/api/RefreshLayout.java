/*
 * Stand-in for SmartRefreshLayout (com.scwang.smartrefresh): v1 is not served, and its AndroidX
 * successor is built against the old support library, so it does not link here. The refreshable
 * layout, with only the calls the app makes.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout finishRefresh();
}
