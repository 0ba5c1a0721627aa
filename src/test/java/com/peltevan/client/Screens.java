package com.peltevan.client;

import android.view.View;
import android.widget.AdapterView;


import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** What the screen tests share: waiting for workers, rows. */
class Screens {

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
