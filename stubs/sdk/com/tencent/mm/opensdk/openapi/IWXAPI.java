// Stand-in for WeChat's open API (a billing service, not to be had here): the calls the SDK makes.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    int getWXAppSupportAPI();

    boolean sendReq(PayReq req);
}
