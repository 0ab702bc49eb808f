// Stand-in for ByteDance's applog game events (ad tracking, not to be had here): the calls the SDK
// makes, which report nothing.
package com.bytedance.applog.game;

public class GameReportHelper {
    /**
     * Empty here; ByteDance's helper logs these events.
     */
    public static void onEventRegister(String method, boolean isSuccess) {
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
    }
}
