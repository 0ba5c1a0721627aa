package anet.channel;

import android.content.Context;

import anet.channel.heartbeat.HeartbeatManager;

/**
 * Stand-in for the push SDK's connection manager: the channel is kept alive by the heartbeat
 * alone; each ping counts and schedules the next beat.
 */
public class ChannelManager {

    private static final ChannelManager instance = new ChannelManager();

    private Context context;
    private int pings;

    public static ChannelManager getInstance() {
        return instance;
    }

    public synchronized void start(Context context) {
        this.context = context.getApplicationContext();
        HeartbeatManager heartbeat = HeartbeatManager.getInstance(this.context);
        heartbeat.schedule(heartbeat.getInterval());
    }

    public synchronized void onPing() {
        pings++;
        if (context != null)
            start(context);
    }

    public synchronized int getPingCount() {
        return pings;
    }
}
