// Stand-in for the old WeChat SDK's WXVideoObject (shared video link; WeChat can't be reached here).
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
}
