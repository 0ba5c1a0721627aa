/*
 * Feeds pushes through the broadcast action the push SDK uses, with JSON content holding alert,
 * parameter, pushType and deliveryMethod. It then checks the notification posted under id 1000,
 * its badge flags in the "Notification" preferences, and the BodyActivity screen its content
 * intent opens. pushType is sent both as a number and as a string, and pushes arriving while
 * logged out or without a parameter post nothing.
 */
package com.peltevan.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push as the SDK delivers it, and the screens its notification opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static void push(String content) {
        Intent intent = new Intent("com.alibaba.sdk.android.push.RECEIVE");
        intent.putExtra("content", content);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the main looper so that the receiver handles the broadcast before the test looks at
        // the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts under id 1000, so a later push replaces an earlier one; this returns null
        // when nothing was posted.
        return shadowOf(manager).getNotification(1000);
    }

    @Test
    public void quoteReturnPushShowsBadgeAndItsNotificationOpensTheOceanReturns() throws Exception {
        Wait.logInBuyer();
        BodyActivity body = Robolectric.setupActivity(BodyActivity.class);
        push("{\"alert\":\"Harbour Freight answered your request\",\"parameter\":\"5001\",\"pushType\":92,\"deliveryMethod\":\"1\"}");

        assertEquals(View.VISIBLE, body.findViewById(R.id.img_quote_return_new).getVisibility());
        Notification notification = notification();
        assertEquals("Harbour Freight answered your request", shadowOf(notification).getContentText());
        // getSavedIntent gives the intent wrapped in the PendingIntent, which is then used to
        // build the screen a tap would open.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        BodyActivity opened = Robolectric.buildActivity(BodyActivity.class, tap).setup().get();
        ViewPager pager = (ViewPager) opened.findViewById(R.id.fl_body).findViewById(R.id.view_pager);
        // The quote-return push opens the body on pager page 1.
        assertEquals(1, pager.getCurrentItem());
        Wait.settle();
    }

    @Test
    public void orderPushOpensTheOrdersTabAndClearsItsBadge() throws Exception {
        Wait.logInBuyer();
        push("{\"alert\":\"Your air order was confirmed\",\"parameter\":\"A-1\",\"pushType\":\"71\",\"deliveryMethod\":\"2\"}");
        // An order push with deliveryMethod "2" marks the air-order badge with "true".
        assertEquals("true", RuntimeEnvironment.getApplication().getSharedPreferences("Notification", 0).getString("deliveryMethodAir", ""));
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class, tap).setup().get();
        // Runs pending fragment transactions so the orders fragment is attached before the
        // fragments are checked.
        body.getSupportFragmentManager().executePendingTransactions();
        boolean shown = false;
        for (android.support.v4.app.Fragment fragment : body.getSupportFragmentManager().getFragments())
            shown |= fragment instanceof MyOrderFragment && !fragment.isHidden();
        assertTrue(shown);
        // Opening the orders clears the flag to an empty string; the null default means the key
        // must still exist.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Notification", 0).getString("deliveryMethodAir", null));
        Wait.settle();
    }

    @Test
    public void aSecondPushTapCarriesItsOwnScreen() throws Exception {
        Wait.logInBuyer();
        push("{\"alert\":\"Harbour Freight answered your request\",\"parameter\":\"5001\",\"pushType\":92,\"deliveryMethod\":\"1\"}");
        push("{\"alert\":\"Order AO-5120 shipped\",\"parameter\":\"AO-5120\",\"pushType\":\"71\",\"deliveryMethod\":\"2\"}");
        // Both pushes share id 1000, so this tap intent belongs to the second push, the air order.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals("order", tap.getStringExtra("Type"));
        assertEquals("air", tap.getStringExtra("OrderType"));
    }

    @Test
    public void clearancePushOpensTheClearancePage() throws Exception {
        Wait.logInBuyer();
        push("{\"alert\":\"Declaration released\",\"parameter\":\"D1\",\"pushType\":\"43\",\"deliveryMethod\":\"0\"}");
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class, tap).setup().get();
        // The clearance push makes BodyActivity start ClearanceStatus next, read through
        // AccountTest.next.
        assertEquals(ClearanceStatus.class.getName(), AccountTest.next(body));
        Wait.settle();
    }

    @Test
    public void pushIsDroppedWhenLoggedOutOrIncomplete() throws Exception {
        push("{\"alert\":\"Hello\",\"parameter\":\"1\",\"pushType\":\"92\",\"deliveryMethod\":\"2\"}");
        // While logged out, the push posts nothing.
        assertNull(notification());
        Wait.logInBuyer();
        // The parameter is missing here, so the push is dropped and the quoteReturn flag stays
        // empty.
        push("{\"alert\":\"Hello\",\"pushType\":\"92\",\"deliveryMethod\":\"2\"}");
        assertNull(notification());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Notification", 0).getString("quoteReturn", "").isEmpty());
    }
}
