/*
 * Shows the real-name verification notice as one full-screen text view built in code, after the
 * base class has set up the SDK.
 */
package com.soldeza.sdk.game.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.soldeza.sdk.game.R;
import com.soldeza.sdk.game.base.BaseActivity;

//实名认证提示
public class RealName_Activity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.real_name);
		setContentView(text);
	}
}
