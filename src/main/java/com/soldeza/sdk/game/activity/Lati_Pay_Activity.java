/*
 * Web pay page that loads the redirectUrl string passed in its intent.
 */
package com.soldeza.sdk.game.activity;

//网页支付：打开服务器给的redirectUrl，返回支付界面后查询订单
public class Lati_Pay_Activity extends User_WebView_Activity {
	@Override
	protected String url() {
		return getIntent().getStringExtra("redirectUrl");
	}
}
