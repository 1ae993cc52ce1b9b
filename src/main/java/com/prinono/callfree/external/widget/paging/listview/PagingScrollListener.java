package com.prinono.callfree.external.widget.paging.listview;

import android.widget.AbsListView;

/**
 * Asks the list's PagingableListener for the next page once its last row comes into view while
 * more items are expected; once for each item count, so a list still at its end asks again only
 * after the page has grown it.
 */
class PagingScrollListener implements AbsListView.OnScrollListener {
	private final PagingListView listView;
	private int requestedAt = -1;

	PagingScrollListener(PagingListView listView) {
		this.listView = listView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (listView.hasMoreItems && listView.pagingableListener != null
				&& firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != requestedAt) {
			requestedAt = totalItemCount;
			listView.pagingableListener.onLoadMore();
		}
	}
}
