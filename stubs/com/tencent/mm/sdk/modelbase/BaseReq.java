// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (WeChat can't be reached here).
package com.tencent.mm.sdk.modelbase;

/**
 * A request handed to IWXAPI.sendReq.
 */
public abstract class BaseReq {
    public String transaction;
}
