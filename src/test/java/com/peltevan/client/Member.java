package com.peltevan.client;


import com.peltevan.client.system.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;


/** Test helper: logs a stand-in account in as the login screen would, and waits for replies. */
class Member {

    static void logIn(String userId, String userName, String password, String role, String email) {
        Application.getPreferences().edit().putString("UserId", userId).putString("UserName", userName)
                .putString("UserAccount", userName).putString("Password", password)
                .putString("UserRole", role).putString("UserEmail", email).commit();
    }

    /** Waits until the latest toast shows this string. */
    static void toast(int id) throws Exception {
        final String expected = RuntimeEnvironment.getApplication().getString(id);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        Screens.waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
