package com.alibaba.sdk.android;

import com.alibaba.sdk.android.push.CloudPushService;

/**
 * Stand-in for the Alibaba OneSDK service registry: hands out the one push service stand-in.
 */
public class AlibabaSDK {

    private static final CloudPushService pushService = new CloudPushService();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return type == CloudPushService.class ? (T) pushService : null;
    }
}
