/*
 * Hands every URL that the ad's WebView would navigate to over to an ACTION_VIEW activity.
 */
package com.bribefen.adstir.rtb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * RTBView's WebViewClient: a link tapped in the ad opens in the browser, not in the ad's WebView.
 */
public class RTBViewClient extends WebViewClient {
	private final Context context;

	public RTBViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the context be one that is not an Activity; returning true stops the
		// WebView from loading the URL itself.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
