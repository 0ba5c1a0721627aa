package com.peltevan.client;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.peltevan.client.system.Application;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** What the screen tests share: logging in as the login screen will, waiting for workers, rows. */
class Screens {

    /** Writes the preferences the login screen writes, for the stand-in's buyer. */
    static void logInBuyer() {
        SharedPreferences.Editor editor = Application.getPreferences().edit();
        editor.putString("UserId", "1001");
        editor.putString("UserName", "buyer@peltevan.example");
        editor.putString("UserAccount", "buyer@peltevan.example");
        editor.putString("Password", "buyer123");
        editor.putString("UserRole", "進出口公司");
        editor.putString("UserEmail", "buyer@peltevan.example");
        editor.commit();
    }

    /** Runs the main looper until the condition holds (a worker thread has answered). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The row view at a position, laid out by the list's own adapter. */
    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row as the user does. */
    static void tap(AdapterView<?> list, int position) {
        list.performItemClick(row(list, position), position, position);
    }
}
