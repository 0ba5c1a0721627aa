package com.alibaba.sdk.android.push;

import android.content.Context;

import anet.channel.ChannelManager;

import java.util.UUID;

/**
 * Stand-in for Alibaba Cloud Push: register gives this install a device id and starts the push
 * channel's heartbeat; no push server is reached.
 */
public class CloudPushService {

    private String deviceId;

    public synchronized void register(Context context) {
        if (deviceId == null)
            deviceId = UUID.randomUUID().toString().replace("-", "");
        ChannelManager.getInstance().start(context);
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }
}
