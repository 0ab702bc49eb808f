/*
 * Login popup whose shown action opens phone registration; it keeps itself in a static field so
 * other code can close it through onfinish().
 */
package com.soldeza.sdk.game.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.soldeza.sdk.game.R;
import com.soldeza.sdk.game.base.BaseActivity;

//登录弹窗：由此进入手机注册
public class YiJitanchung extends BaseActivity {
	/**
	 * Holds the most recently created popup; nothing here clears it.
	 */
	static Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yijitanchung);
		activity = this;
		findViewById(R.id.btn_phone_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(YiJitanchung.this, Register1Activity.class));
			}
		});
	}

	/**
	 * Does nothing when no popup has been created yet.
	 */
	public static void onfinish() {
		if (activity != null) {
			activity.finish();
		}
	}
}
