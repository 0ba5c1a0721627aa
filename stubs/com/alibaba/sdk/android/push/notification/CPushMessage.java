package com.alibaba.sdk.android.push.notification;

/**
 * Stand-in for the Alibaba push SDK's custom message.
 */
public class CPushMessage {

    private final String content;

    public CPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
