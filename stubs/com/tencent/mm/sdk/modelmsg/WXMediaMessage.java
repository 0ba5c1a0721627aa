package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the old WeChat SDK's media message: a title, a description and one media object.
 */
public class WXMediaMessage {

    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
