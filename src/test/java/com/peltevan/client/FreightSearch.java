package com.peltevan.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.client.unit.ServerUtilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/** What the freight search tests share: screens opened with their callers' extras, and the dialogs' lists. */
class FreightSearch {

    static <T extends Activity> T open(Class<T> screen, Intent extras) {
        return open(screen, extras.getExtras());
    }

    static <T extends Activity> T open(Class<T> screen, android.os.Bundle extras) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras)).setup().get();
    }

    /** Waits for the screen this one starts (pickers it started before are passed over). */
    static Intent started(Activity from, Class<?> screen) throws InterruptedException {
        Intent[] found = {null};
        Screens.waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().equals(screen.getName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** What a search screen posts, as it posts it (the reply's value array as text). */
    static String post(String function, String body) throws Exception {
        return new ServerUtilities(RuntimeEnvironment.getApplication(), "json")
                .Post("https://www.shipping-portal.example/api/odata/Freight/Func." + function, body).toString();
    }

    /** The map a search result screen gets: the two places and the reply. */
    static HashMap<String, String> places(String from, String to, String result) {
        HashMap<String, String> map = new HashMap<>();
        map.put("LocFromChinese", from.split("/")[0]);
        map.put("LocFromEnglish", from.split("/")[1]);
        map.put("LocToChinese", to.split("/")[0]);
        map.put("LocToEnglish", to.split("/")[1]);
        map.put("result", result);
        return map;
    }

    /** Taps a row of the latest list dialog (the route, country and city dialogs) by its text. */
    static void pickInRouteDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list_search);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) Screens.row(list, i).findViewById(R.id.txt_filter_condition)).getText().toString().equals(text)) {
                Screens.tap(list, i);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** Taps a view of the latest dialog. */
    static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
