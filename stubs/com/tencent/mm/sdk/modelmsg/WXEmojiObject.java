// Stand-in for the old WeChat SDK's WXEmojiObject (shared emoji file; WeChat can't be reached here).
package com.tencent.mm.sdk.modelmsg;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
    public byte[] emojiData;
}
