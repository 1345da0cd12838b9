// Stand-in for the old WeChat SDK's SendAuth (WeChat sign-in request; WeChat can't be reached here).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

    /**
     * Sign-in request. It is only sent: the answer would come to a WXEntryActivity, which the app
     * does not have.
     */
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
