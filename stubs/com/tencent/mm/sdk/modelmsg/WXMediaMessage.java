// Stand-in for the old WeChat SDK's WXMediaMessage (share message; WeChat can't be reached here).
package com.tencent.mm.sdk.modelmsg;

/**
 * A shared message: one media object plus title, description and thumbnail bytes.
 */
public class WXMediaMessage {
    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Marker for the media kinds a message can carry.
     */
    public interface IMediaObject {
    }
}
