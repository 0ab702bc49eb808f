// Stand-in for QQ wallet's pay call (a billing service, not to be had here): the fields the SDK sets.
package com.tencent.mobileqq.openpay.data.pay;

public class PayApi {
    public String appId;
    public String serialNumber;
    public String callbackScheme;
    public String tokenId;
    public String pubAcc;
    public String pubAccHint;
    public String nonce;
    public long timeStamp;
    public String bargainorId;
    public String sig;
    public String sigType;

    public boolean checkParams() {
        for (String s : new String[]{appId, serialNumber, callbackScheme, tokenId, nonce, bargainorId, sig, sigType}) {
            if (s == null || s.isEmpty()) {
                return false;
            }
        }
        return timeStamp > 0;
    }
}
