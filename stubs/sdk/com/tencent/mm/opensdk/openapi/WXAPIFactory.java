// Stand-in for WeChat's API factory (a billing service, not to be had here). It answers as this machine
// is: WeChat not installed (support level 0), nothing sent; only a test's own call sets supportApi.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {
    public static int supportApi = 0;
    public static PayReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public int getWXAppSupportAPI() {
                // Fixed by supportApi; WeChat's SDK reads the installed WeChat's support level.
                return supportApi;
            }

            @Override
            public boolean sendReq(PayReq req) {
                if (supportApi == 0) {
                    return false;
                }
                lastReq = req;
                return true;
            }
        };
    }
}
