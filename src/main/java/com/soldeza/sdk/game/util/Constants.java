/*
 * Global mutable settings shared across the SDK: the game's IDs and sign key, device identifiers,
 * the logged-in user's result, payment state and broadcast action names.
 */
package com.soldeza.sdk.game.util;

public class Constants {
	//游戏接入时设置
	public static String TFYAPPSDKGameID = "";
	public static String TFYAPPSDKAppID = "";
	public static String TFYAPPSDKAgent = "";
	public static String SignKey = "";
	//设备
	public static String TFYuuid = "";
	/**
	 * Stays empty when the system returns no Android ID.
	 */
	public static String XF_androidID = "";
	public static String XF_imeiID = "";
	public static String XF_oaidID = "";
	//登录结果
	public static String TFYuserid = "";
	public static String TFYToken = "";
	public static String IS_Bind_mobile = "";
	public static String Loginid = "";
	public static String is_kid_banned = "";
	public static int TFYBJ = 0;
	public static String user_URL = "";
	//支付
	public static String sUserId = "";
	public static String sKey = "";
	public static String sOrderId = "";
	public static String afAmount = "";
	//广播
	public static final String LOGIN_SUCCESS = "com.soldeza.sdk.game.LOGIN_SUCCESS";
	public static final String PAY_SUCCESS = "com.soldeza.sdk.game.PAY_SUCCESS";
	public static final String PAY_ERROR = "com.soldeza.sdk.game.PAY_ERROR";
	public static final String WX_PAY_SUCCESS = "com.soldeza.sdk.game.WX_PAY_SUCCESS";
	public static final String QQ_PAY_SUCCESS = "com.soldeza.sdk.game.QQ_PAY_SUCCESS";

	/**
	 * Name of the shared-preferences file that holds saved accounts.
	 */
	public static String getLoginDataKey() {
		return "tfy_login_data";
	}
}
