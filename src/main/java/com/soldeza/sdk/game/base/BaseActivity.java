/*
 * On create, makes sure the SDK is initialised and builds a progress dialog the player can't
 * cancel. On destroy, dismisses that dialog and cancels the shared queue's requests tagged with
 * this activity.
 */
package com.soldeza.sdk.game.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.soldeza.sdk.game.util.TfyUtil;

//SDK界面的基类：初始化SDK，mDlg为加载框，界面关闭时取消它的网络请求
public class BaseActivity extends Activity {
	protected ProgressDialog mDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TfyUtil.getInstance(this);
		mDlg = new ProgressDialog(this);
		mDlg.setCancelable(false);
	}

	@Override
	protected void onDestroy() {
		mDlg.dismiss();
		TfyUtil.getHttp().cancelAll(this);
		super.onDestroy();
	}
}
