/*
 * Drives the app under Robolectric from its manifest launch intent and follows every activity it
 * starts with an explicit class, two runs in a row. For each activity, start builds it, settle
 * pumps the main looper, and show reports the screen. show walks the view tree through print,
 * lists any open dialog and the latest toast, then draws the decor view into a PNG. The screen
 * counter is one field shared by both runs: it numbers the printed headers and file names and caps
 * the whole walk.
 */
package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android would (README: the start command): the manifest's launcher
 * activity, then each activity the app starts, in turn; then a second start, as when the user
 * opens the app again. Every screen's visible text is printed and its picture saved under
 * target/screens. The backend stand-in must be running (the build starts it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Caps the screens over both runs together, since screen is never reset between runs; if the
     * first run reaches 12, the second run shows nothing.
     */
    private static final int MAX_SCREENS = 12;
    private int screen;

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Built from the launcher activity declared in the manifest; if there were none this would
        // be null and neither run would enter the inner loop.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int run = 1; run <= 2; run++) {
            System.out.println("=== start " + run);
            Intent intent = launch;
            while (intent != null && screen < MAX_SCREENS) {
                // The class is loaded by the component's name, so only explicit intents can be
                // followed; setup() takes the activity through create, start, resume and visible
                // before it is shown.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                settle();
                show(activity);
                // Takes the next intent the app started; the inner loop skips intents with no
                // component, such as implicit ones, because Class.forName would have no class name
                // to load.
                intent = shadowOf(app).getNextStartedActivity();
                while (intent != null && intent.getComponent() == null)
                    intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /** Runs the main looper until the app's worker threads have answered, 20 seconds at most. */
    private static void settle() throws InterruptedException {
        // 40 rounds of idle then a 500 ms sleep give the 20 seconds; idling between sleeps runs
        // whatever worker threads have posted back to the main thread so far.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
        }
        // One last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(Activity activity) throws Exception {
        // Incremented first, so the first screen is 1 and its file is named like
        // 1-MainActivity.png.
        screen++;
        String name = activity.getClass().getSimpleName();
        System.out.println("--- screen " + screen + ": " + name);
        View root = activity.getWindow().getDecorView();
        print(root);
        // The latest dialog may have been opened on an earlier screen; only one that is still
        // showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        // Cleared so the next screen reports only a toast that it raised itself.
        ShadowToast.reset();
        File dir = new File("target/screens");
        dir.mkdirs();
        // Bitmap.createBitmap rejects a zero width or height, so a root not yet laid out still
        // gets a 1 by 1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden view returns before its children are visited, so a hidden layout hides its
        // whole subtree; views scrolled or clipped out of sight are skipped the same way.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint instead, so unfilled form fields still show what
            // they ask for; buttons are TextViews too and print their labels.
            if ((text == null || text.length() == 0) && view instanceof EditText)
                text = ((EditText) view).getHint();
            if (text != null && text.toString().trim().length() > 0)
                System.out.println("  " + text.toString().replace("\n", " / "));
        }
        // Children are visited depth first in child order, so text prints roughly top to bottom as
        // laid out.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
