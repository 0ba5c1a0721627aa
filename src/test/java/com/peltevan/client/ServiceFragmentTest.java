/*
 * Hosts ServiceFragment in a plain FragmentActivity and taps its phone and mail rows. The phone
 * row must start an ACTION_CALL to the service number. The mail row must start an ACTION_SENDTO to
 * the service address with the feedback subject.
 */
package com.peltevan.client;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The service tab calls or mails customer service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFragmentTest {

    @Test
    public void phoneAndMailRowsReachCustomerService() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ServiceFragment fragment = new ServiceFragment();
        // commitNow adds the fragment at once, so getView already returns its view for the clicks
        // below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.getView().findViewById(R.id.rly_phone).performClick();
        // getNextStartedActivity takes the intent off the queue, so the mail check below sees only
        // the second start.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100000", call.getDataString());

        fragment.getView().findViewById(R.id.rly_mail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@shipmate.example", mail.getDataString());
        assertEquals("ShipMate user feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
