/*
 * Loads a page into a WebView built in code, with JavaScript on; subclasses override only url() to
 * show other pages.
 */
package com.soldeza.sdk.game.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldeza.sdk.game.base.BaseActivity;
import com.soldeza.sdk.game.util.Constants;

//用户协议、隐私政策页
public class User_WebView_Activity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links loading inside this view instead of passing
		// them to a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(url());
	}

	protected String url() {
		return Constants.user_URL;
	}
}
