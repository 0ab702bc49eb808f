// Stand-in for Reyun's ad tracking (not to be had here): the calls the SDK makes, which report nothing.
package com.reyun.tracking.sdk;

public class Tracking {
    /**
     * Empty; Reyun's sends the event.
     */
    public static void setRegisterWithAccountID(String accountId) {
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
    }
}
