/*
 * A ListView that adds a LoadingView as its footer and installs a PagingScrollListener built on
 * this list. Callers set whether more items exist and supply a listener whose single onLoadMore
 * callback is to be invoked.
 */
package com.prinono.callfree.external.widget.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.prinono.callfree.external.widget.paging.gridview.LoadingView;

public class PagingListView extends ListView {

	private LoadingView loadingView;

	/**
	 * Package-private, so classes in this package can read it; it starts false until
	 * setHasMoreItems is called.
	 */
	boolean hasMoreItems;
	PagingableListener pagingableListener;

	public interface PagingableListener {
		void onLoadMore();
	}

	public LoadingView getLoadingView() {
		return loadingView;
	}

	/**
	 * Passing false removes the footer. Passing true later does not add it back, since only
	 * initViews adds it.
	 */
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		if (!this.hasMoreItems) {
			removeFooterView(loadingView);
		}
	}

	public void setPagingableListener(PagingableListener pagingableListener) {
		this.pagingableListener = pagingableListener;
	}

	public PagingListView(Context context) {
		super(context);
		initViews();
	}

	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public PagingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Runs from every constructor, so each instance gets its own footer and scroll listener.
	 */
	private void initViews() {
		loadingView = new LoadingView(getContext());
		addFooterView(loadingView);
		setOnScrollListener(new PagingScrollListener(this));
	}
}
