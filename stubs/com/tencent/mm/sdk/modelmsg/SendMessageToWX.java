// Stand-in for the old WeChat SDK's SendMessageToWX (share request; WeChat can't be reached here).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    /**
     * Share request: the message and the scene it goes to (0 chat, 1 moments).
     */
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
