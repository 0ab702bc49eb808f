/*
 * Holds only a string constant naming a bundle key.
 */
package com.soldeza.sdk.game.activity;

import com.soldeza.sdk.game.base.BaseActivity;

public class Login1Activity extends BaseActivity {
	public static final String sTagBundleKeyStr = "sTagBundleKeyStr";
}
