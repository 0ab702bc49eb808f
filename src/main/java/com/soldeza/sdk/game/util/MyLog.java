/*
 * Passes error messages straight to Android's Log.e.
 */
package com.soldeza.sdk.game.util;

import android.util.Log;

public class MyLog {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
