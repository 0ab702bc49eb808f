/*
 * Loads the WeChat H5 pay URL from its intent, setting the BeginPayActivity.isWX_h5 flag as the
 * URL is read.
 */
package com.soldeza.sdk.game.activity;

//微信H5支付：打开mweb_url，返回支付界面后查询订单
public class Wx_Pay_Web_Activity extends User_WebView_Activity {
	@Override
	protected String url() {
		BeginPayActivity.isWX_h5 = true;
		return getIntent().getStringExtra("wx_pay_url");
	}
}
