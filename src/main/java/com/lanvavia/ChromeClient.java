/*
 * Mirrors page load progress onto the progress bar that was passed in, then lets WebChromeClient
 * handle the call as usual.
 */
package com.lanvavia;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Moves MainActivity's progress bar with the page's load progress.
 */
public class ChromeClient extends WebChromeClient {
	private ProgressBar mProgressBar;
	
	public ChromeClient(Activity activity, ProgressBar progressBar, WebView webView) {
		mProgressBar = progressBar;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		mProgressBar.setProgress(newProgress);
		super.onProgressChanged(view, newProgress);
	}
}
