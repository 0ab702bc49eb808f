// Stand-in for AppsFlyer's ad tracking (not to be had here): the calls the SDK makes, which report nothing.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Sends nothing; AppsFlyer's logEvent reports the event.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
