// Stand-in for Alipay's PayTask (a billing service, not to be had here): the one call the SDK makes.
// It answers as this machine is, nothing paid ("6001"); only a test's own call sets resultStatus.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static String resultStatus = "6001";
    public static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /**
     * Returns resultStatus at once, where Alipay's payV2 runs the payment itself.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        lastOrderInfo = orderInfo;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
