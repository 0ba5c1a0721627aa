package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the old WeChat SDK's API object.
 */
public interface IWXAPI {

    /** Hands the message to the WeChat app; true when it was handed on. */
    boolean sendReq(SendMessageToWX.Req req);
}
