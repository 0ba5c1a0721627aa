/*
 * Robolectric tests of the push channel. The first test expects the plugin registry to give an
 * instance for a configured class, and null both for a class whose constructor throws and for an
 * unknown name. The second test resets the heartbeat singleton and registers push with the test
 * application. It then expects an alarm about 20 seconds out, one extra ping when the alarm fires,
 * and one alarm still scheduled afterwards.
 */
package anet.channel;

import android.app.AlarmManager;
import android.content.Context;

import anet.channel.heartbeat.HeartbeatManager;
import anet.channel.plugin.Plugin;
import anet.channel.plugin.PluginConfig;
import anet.channel.plugin.PluginRegistry;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.push.CloudPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {

    public static class EchoPlugin implements Plugin {
    }

    public static class BrokenPlugin implements Plugin {
        public BrokenPlugin() {
            throw new IllegalStateException();
        }
    }

    @Test
    public void registryBuildsEachConfiguredPlugin() {
        // These entries go into a static map and stay there for later tests in the same process.
        PluginConfig.pluginClasses.put("echo", EchoPlugin.class);
        PluginConfig.pluginClasses.put("broken", BrokenPlugin.class);
        assertTrue(PluginRegistry.getInstance().getPlugin("echo") instanceof EchoPlugin);
        // The test expects a failing constructor to give null rather than a thrown exception.
        assertNull(PluginRegistry.getInstance().getPlugin("broken"));
        assertNull(PluginRegistry.getInstance().getPlugin("none"));
    }

    @Test
    public void heartbeatStartedByThePushRegistrationFiresAndReschedules() throws Exception {
        // The heartbeat is a process-wide singleton: start it afresh for this test's application,
        // as Application.onCreate does in a new process.
        Field instance = HeartbeatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target passed is null.
        instance.set(null, null);
        AlibabaSDK.getService(CloudPushService.class).register(RuntimeEnvironment.getApplication());
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm alarm = shadow.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The first beat is 20 seconds away.
        long delay = alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime();
        // The window allows up to a second between scheduling the alarm and reading the clock.
        assertTrue(delay > 19000 && delay <= 20000);

        int pings = ChannelManager.getInstance().getPingCount();
        shadow.fireAlarm(alarm);
        // Running the main looper lets the work posted by the alarm finish before the pings are
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(pings + 1, ChannelManager.getInstance().getPingCount());
        // One alarm still pending after the beat shows the next beat was scheduled.
        assertEquals(1, shadow.getScheduledAlarms().size());
    }
}
