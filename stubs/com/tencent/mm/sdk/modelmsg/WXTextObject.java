// Stand-in for the old WeChat SDK's WXTextObject (shared text; WeChat can't be reached here).
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
