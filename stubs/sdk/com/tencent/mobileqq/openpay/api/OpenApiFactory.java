// Stand-in for QQ wallet's API factory (a billing service, not to be had here). It answers as this
// machine is: QQ not installed, nothing run; only a test's own call sets installed.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public class OpenApiFactory {
    public static boolean installed = false;
    public static PayApi lastApi;

    public static IOpenApi getInstance(Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean isMobileQQInstalled() {
                // Reads the installed field instead of checking the phone, as QQ's SDK does.
                return installed;
            }

            @Override
            public boolean isMobileQQSupportApi(String api) {
                return installed && "pay".equals(api);
            }

            @Override
            public boolean execApi(PayApi api) {
                if (!installed) {
                    return false;
                }
                lastApi = api;
                return true;
            }
        };
    }
}
