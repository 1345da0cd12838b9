// Stand-in for the old WeChat SDK's WXWebpageObject (shared web page; WeChat can't be reached here).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
