/*
 * Holds the SDK's central state and helpers. getInstance binds the SDK to the application context
 * once, creating the shared Volley queue, the WeChat and QQ pay APIs and the device IDs; every
 * other member that reads sContext or sHttp depends on that having run. It also builds signing
 * strings, opens the login popup, broadcasts login results and stores saved accounts.
 */
package com.soldeza.sdk.game.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.soldeza.sdk.game.R;
import com.soldeza.sdk.game.activity.YiJitanchung;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TfyUtil {
	public static boolean pay = false;	//支付界面是否在支付中
	public static IWXAPI wxapi;
	public static IOpenApi openApi;
	/**
	 * Stateless singleton; all real state lives in the static fields.
	 */
	private static final TfyUtil sInstance = new TfyUtil();
	private static Context sContext;
	private static RequestQueue sHttp;

	//SDK在应用里只初始化一次
	public static TfyUtil getInstance(Context context) {
		// Comparing application contexts makes repeat calls from any activity cheap: only the
		// first call, or a different application context, rebuilds the queue and APIs.
		if (sContext != context.getApplicationContext()) {
			sContext = context.getApplicationContext();
			sHttp = Volley.newRequestQueue(sContext);
			wxapi = WXAPIFactory.createWXAPI(sContext, null);
			openApi = OpenApiFactory.getInstance(sContext, null);
			String androidId = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null) {
				Constants.XF_androidID = androidId;
			}
			SharedPreferences device = sContext.getSharedPreferences("tfy_device", Context.MODE_PRIVATE);
			// A fresh random UUID is only the default; once written back below it is reused on
			// every later start, so the id stays fixed per install until app data is cleared.
			Constants.TFYuuid = device.getString("tfyuuid", UUID.randomUUID().toString());
			device.edit().putString("tfyuuid", Constants.TFYuuid).apply();
		}
		return sInstance;
	}

	//窗口占屏幕宽高的比例
	public void setWindow(Activity activity, double width, double height) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Fractions of screen size, e.g. width 0.8 on a 1080-pixel-wide screen gives 864 pixels;
		// the cast truncates.
		lp.width = (int) (dm.widthPixels * width);
		lp.height = (int) (dm.heightPixels * height);
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Null until getInstance has run.
	 */
	public static RequestQueue getHttp() {
		return sHttp;
	}

	public static String logintime() {
		// Current time in whole seconds, as a decimal string.
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	//签名原文：参数按名排序，name=value以&连接，再接上key
	public static String formatUrlMap(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts names in natural string order, e.g. {b=2, a=1} with key K gives a=1&b=2K;
		// values are not encoded, the key is appended with no separator, and an empty map gives
		// just the key.
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.append(key).toString();
	}

	public static void login(Activity activity) {
		// Only opens the login popup; a successful login is reported later through loginSuccess.
		activity.startActivity(new Intent(activity, YiJitanchung.class));
	}

	public static void loginSuccess(Context context, Intent intent, String userid, String token, String isBindMobile, String loginid, String isKidBanned) {
		intent.setAction(Constants.LOGIN_SUCCESS);
		// Restricting the broadcast to this package keeps it among the app's own receivers.
		intent.setPackage(context.getPackageName());
		intent.putExtra("userid", userid);
		intent.putExtra("token", token);
		intent.putExtra("is_bind_mobile", isBindMobile);
		intent.putExtra("loginid", loginid);
		intent.putExtra("is_kid_banned", isKidBanned);
		context.sendBroadcast(intent);
	}

	//保存登录过的账号，同名只留最新的一条
	public static void saveSPMember(String name, String pwd, String type) {
		// sContext must have been set by getInstance first.
		SharedPreferences sp = sContext.getSharedPreferences(Constants.getLoginDataKey(), Context.MODE_PRIVATE);
		try {
			JSONArray old = new JSONArray(sp.getString("tfy_members", "[]"));
			// The new account goes first, so the list stays newest-first.
			JSONArray members = new JSONArray().put(new JSONObject().put("name", name).put("pwd", pwd).put("type", type));
			for (int i = 0; i < old.length(); i++) {
				// Entries with another name keep their order; a stored entry without a name
				// throws, and then nothing is saved.
				if (!name.equals(old.getJSONObject(i).getString("name"))) {
					members.put(old.get(i));
				}
			}
			// commit writes synchronously, unlike the apply used for the device id.
			sp.edit().putString("tfy_members", members.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The current layout must hold an ImageView with id sdk_logo, or this throws.
	 */
	public static void setSdk_Logo(Activity activity) {
		((ImageView) activity.findViewById(R.id.sdk_logo)).setImageResource(R.drawable.sdk_logo);
	}
}
