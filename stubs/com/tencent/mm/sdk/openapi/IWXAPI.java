// Stand-in for the old WeChat SDK's IWXAPI (WeChat can't be reached here); made by WXAPIFactory.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /**
     * Hands a request to WeChat; true when it was accepted.
     */
    boolean sendReq(BaseReq req);

    boolean openWXApp();

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();
}
