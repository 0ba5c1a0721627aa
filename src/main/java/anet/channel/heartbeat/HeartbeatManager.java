/*
 * Schedules a one-shot wake-up alarm that, when it fires, makes the channel manager send a ping. A
 * single process-wide instance holds the AlarmManager and a reusable PendingIntent.
 * schedule(interval) arms the alarm interval seconds ahead on the elapsed-realtime clock. The
 * nested Receiver handles the broadcast, clears the scheduled flag and forwards command 1 to
 * ChannelManager.onPing(). Each alarm fires only once, so every further heartbeat needs another
 * schedule call.
 */
package anet.channel.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import anet.channel.ChannelManager;
import anet.channel.util.ALog;

import java.util.Calendar;

/**
 * Heartbeat
 *
 */
public final class HeartbeatManager {

    /**
     * Heartbeat intervals in seconds. getInterval picks one by index, which the shown code only
     * ever sets to 0, so it yields 20.
     */
    private static final int[] intervals = new int[]{20, 65, 70};

    private int index;
    private int[] counters = new int[]{0, 0, 0};
    /**
     * Static so the Receiver, which holds no reference to the manager, can clear it. It is true
     * only between schedule arming an alarm and the broadcast arriving.
     */
    private static boolean scheduled = false;

    private Context context;
    private AlarmManager alarmManager;   // 闹钟对象
    private PendingIntent pendingIntent;
    private long lastTime;
    private static HeartbeatManager instance = null;
    private boolean enabled = false;

    /**
     * Any failure while getting the alarm service is logged and swallowed. That leaves
     * alarmManager null, and schedule then silently does nothing.
     */
    private HeartbeatManager(Context context) {
        try {
            this.context = context;
            this.index = 0;
            this.lastTime = System.currentTimeMillis();
            alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        } catch (Throwable e) {
            ALog.b("HeartbeatManager", null, e);
        }
    }

    /**
     * Only the first caller's context is kept; contexts passed by later calls are ignored.
     */
    public synchronized static HeartbeatManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeartbeatManager(context);
        }
        return instance;
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ALog.a("[onReceive]", null);
            scheduled = false;
            if ("anetwork.channel.intent.action.COMMAND".equals(intent.getAction())) {
                int command = intent.getIntExtra("command", -1);
                if (command == 1) {
                    ChannelManager.getInstance().onPing();
                }
            }
        }
    }

    public final int getInterval() {
        return intervals[index];
    }

    public synchronized final void schedule(int interval) {
        if (this.alarmManager != null) {
            if (lastTime < 0) {
                lastTime = System.currentTimeMillis();
            }

            // The PendingIntent is built once and reused, so each schedule call replaces the
            // previously pending alarm with the same intent instead of adding a second one.
            if (pendingIntent == null) {
                Intent intent = new Intent(context, Receiver.class);
                intent.setAction("anetwork.channel.intent.action.COMMAND");
                intent.putExtra("command", 1);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            }

            if (ALog.a(ALog.Level.D)) {
                ALog.a("heartbeat interval:" + interval + " s", null);
            }

            Calendar calendar = Calendar.getInstance();//日历对象
            // The Calendar only does arithmetic here: it starts from milliseconds since boot and
            // adds interval seconds. For example, 100000 ms plus 20 s gives a trigger at 120000
            // ms, which is what ELAPSED_REALTIME expects.
            calendar.setTimeInMillis(SystemClock.elapsedRealtime());
            calendar.add(Calendar.SECOND, interval);

            if (Build.VERSION.SDK_INT >= 19) {
                // fall back to an inexact alarm when the exact one cannot be set
                try {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), pendingIntent);
                } catch (Exception e) {
                    ALog.c(e.toString(), null);
                    e.printStackTrace();
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), pendingIntent);
                } catch (Throwable e) {
                    // Errors that are not Exceptions still get an inexact alarm armed before being
                    // rethrown to the caller; in that case scheduled is left unchanged.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), pendingIntent);
                    throw e;
                }
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), pendingIntent);
            }

            scheduled = true;
        }
    }


}
