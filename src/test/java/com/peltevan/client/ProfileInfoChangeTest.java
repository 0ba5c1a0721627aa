/*
 * Logs a buyer in, opens the profile-edit menu and clicks each row in turn, checking that the next
 * started activity is the screen paired at the same index. The two arrays must keep the same
 * length and order.
 */
package com.peltevan.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The profile-edit menu opens each edit screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoChangeTest {

    @Test
    public void rowsOpenTheirScreens() {
        Member.logIn("1001", "buyer@peltevan.example", "buyer123", "進出口公司", "buyer@peltevan.example");
        ProfileInfoChangeActivity activity = Robolectric.setupActivity(ProfileInfoChangeActivity.class);
        int[] rows = {R.id.rly_company, R.id.rly_profile_info, R.id.rly_password_change, R.id.rly_address};
        Class<?>[] screens = {ProfileCompanyInfoActivity.class, ProfileDataActivity.class,
                ProfilePasswordChangeActivity.class, BonusShopExchangeAddressActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // Each click's start is consumed here, so the next iteration reads only its own row's
            // start.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
