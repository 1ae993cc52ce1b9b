/*
 * A RelativeLayout that inflates the loading_view layout into itself and keeps handles to its
 * parts: four state sub-views, a progress bar and a text label. Callers change only the label,
 * either from a string or from a resource id.
 */
package com.prinono.callfree.external.widget.paging.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;

/**
 * 类LoadingView的简述  加载状态界面
 */
public class LoadingView extends RelativeLayout {

	private View loadingView;
	private View checkConnectionView;
	private View connectionTimeOutView;
	private View noMoreContentView;
	private ProgressBar progressBar;
	private TextView loadingText;

	private boolean isLoading = false;

	public LoadingView(Context context) {
		super(context);
		initViews();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Called from both constructors. Because inflate gets this view as the root, the layout's
	 * children are attached here, so the findViewById lookups search those new children.
	 */
	private void initViews() {
		View view = inflate(getContext(), R.layout.loading_view, this);
		loadingView = view.findViewById(R.id.loading_view);
		checkConnectionView = view.findViewById(R.id.check_connection_view);
		connectionTimeOutView = view.findViewById(R.id.connection_time_out_view);
		noMoreContentView = view.findViewById(R.id.no_more_content_view);
		progressBar = (ProgressBar) view.findViewById(R.id.loading_more_progress_bar);
		loadingText = (TextView) view.findViewById(R.id.loading_more_text);
	}

	public void setLoadingText(String loginText) {
		loadingText.setText(loginText);
	}

	/**
	 * The resource id is resolved through this view's Resources before the text is set; an id with
	 * no string resource makes getString throw.
	 */
	public void setLoadingText(int loginText) {
		loadingText.setText(getResources().getString(loginText));
	}

}
