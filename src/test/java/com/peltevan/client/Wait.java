package com.peltevan.client;

import android.os.Looper;

import com.peltevan.client.system.Application;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: log in as a stand-in account, and wait for background work to show. */
public class Wait {

    /** Writes the preferences the login screen writes, for the buyer (1001) of the stand-in. */
    public static void logInBuyer() {
        Application.getPreferences().edit()
                .putString("UserId", "1001")
                .putString("UserName", "buyer@peltevan.example")
                .putString("UserAccount", "buyer@peltevan.example")
                .putString("Password", "buyer123")
                .putString("UserRole", "進出口公司")
                .putString("UserEmail", "buyer@peltevan.example")
                .commit();
    }

    /**
     * Waits until no other thread runs the app's code, and runs what they posted, so that no
     * request of this test answers into the next one.
     */
    public static void settle() throws Exception {
        // A thread just started may not show the app's frames yet: quiet three times running.
        final int[] quiet = {0};
        until(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                if (thread.getKey() != Thread.currentThread())
                    for (StackTraceElement frame : thread.getValue())
                        if (frame.getClassName().startsWith("com.peltevan.client.")) {
                            quiet[0] = 0;
                            return false;
                        }
            return ++quiet[0] >= 3;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (30 s at most, real and test clock). */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            // Background loopers (e.g. Picasso's) run on the test clock, so let it move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting", condition.call());
    }

    /**
     * Runs the step that sends a request, then leaves the screen, all with the preferences held:
     * a worker reads the login before it asks, so it waits until the user has left. Returns what
     * a thread threw meanwhile, or null.
     */
    public static Throwable crashAfterLeaving(ActivityController<?> controller, Runnable send) throws Exception {
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Field lock = Application.getPreferences().getClass().getDeclaredField("mLock");
            lock.setAccessible(true);
            synchronized (lock.get(Application.getPreferences())) {
                send.run();
                controller.pause().stop().destroy();
            }
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crash[0];
    }
}
