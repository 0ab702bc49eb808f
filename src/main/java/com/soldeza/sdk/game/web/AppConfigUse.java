/*
 * Holds the SDK server's base URL as a public static, so it can be changed at run time.
 */
package com.soldeza.sdk.game.web;

public class AppConfigUse {
	//SDK服务器地址，以/结尾
	public static String sCommonUrl = "https://sdk-portal.example/api/";
}
