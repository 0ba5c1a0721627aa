/*
 * Exercises the profile edit screens for contact data, company name and password, each under a
 * member logged in through Member.logIn. Each test edits fields, saves through the toolbar, waits
 * for the toast, and then confirms the change both in stored preferences and in the profile
 * fetched again from the server by profile(). Refusals are checked as well: an empty required
 * field, a blank company name, a mismatched or wrong password, and unsaved edits when leaving.
 */
package com.peltevan.client;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.APICall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The profile edit screens (contact data, company name, password) on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fetches the logged-in member's profile with Company_Info and aspnet_Users expanded and takes
     * the first element of the result, which is this member's record.
     */
    private static JsonObject profile() throws Exception {
        return new APICall("User_Profile").fetchObject("?$expand=Company_Info,aspnet_Users").get(0).getAsJsonObject();
    }

    @Test
    public void contactDataSavedAndTheEmailReminderSeesIt() throws Exception {
        // A member signed up with a placeholder e-mail, which BodyActivity's reminder looks for.
        Member.logIn("1101", "profile@peltevan.example", "profile123", "進出口公司", "TBD20161101@mail-host.example");
        final ProfileDataActivity activity = Robolectric.setupActivity(ProfileDataActivity.class);
        // Waits for the account field, since the screen fills its fields only after its own
        // profile load.
        Member.waitFor(() -> text(activity, R.id.txt_account).equals("profile@peltevan.example"));
        assertEquals("Wang Fang", text(activity, R.id.edit_name));
        assertEquals("886 911222333", text(activity, R.id.edit_mobile));

        type(activity, R.id.edit_mail, "wang.fang@jade-river.example");
        type(activity, R.id.edit_phone, "02-2700-5678");
        activity.findViewById(R.id.toolbar_save).performClick();
        // Member.toast checks the success string after the save call returns.
        Member.toast(R.string.preference_update_success);

        // The saved e-mail is also written to the UserEmail preference.
        assertEquals("wang.fang@jade-river.example", Application.getPreferences().getString("UserEmail", ""));
        JsonObject saved = profile();
        assertEquals("wang.fang@jade-river.example", saved.get("Email").getAsString());
        assertEquals("02-2700-5678", saved.get("Phone").getAsString());
        // Saved, so leaving asks nothing.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWithUnsavedEditsAsksFirstAndEmptyFieldsAreNotSent() throws Exception {
        Member.logIn("1001", "buyer@peltevan.example", "buyer123", "進出口公司", "buyer@peltevan.example");
        final ProfileDataActivity activity = Robolectric.setupActivity(ProfileDataActivity.class);
        Member.waitFor(() -> text(activity, R.id.edit_name).equals("Lin Mei"));

        // An emptied name is refused with the fill_field toast before anything is sent, so the
        // server still holds "Lin Mei".
        type(activity, R.id.edit_name, "");
        activity.findViewById(R.id.toolbar_save).performClick();
        assertEquals(activity.getString(R.string.fill_field), ShadowToast.getTextOfLatestToast());
        assertEquals("Lin Mei", profile().get("Contact").getAsString());

        // Back with unsaved edits asks first: Cancel closes the dialog and keeps the screen, while
        // OK on the next try finishes it.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.find_data_change), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(activity.isFinishing());
        assertFalse(dialog.isShowing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void companyNameSaved() throws Exception {
        Member.logIn("1101", "profile@peltevan.example", "profile123", "進出口公司", "TBD20161101@mail-host.example");
        final ProfileCompanyInfoActivity activity = Robolectric.setupActivity(ProfileCompanyInfoActivity.class);
        Member.waitFor(() -> text(activity, R.id.edit_company_name).equals("Jade River Imports"));

        // Blank names pass the screen's own check; the server refuses them.
        type(activity, R.id.edit_company_name, "   ");
        activity.findViewById(R.id.toolbar_save).performClick();
        // The server's refusal reaches the user as the enter_company_name toast.
        Member.toast(R.string.enter_company_name);

        type(activity, R.id.edit_company_name, "Jade River Imports Ltd.");
        activity.findViewById(R.id.toolbar_save).performClick();
        Member.toast(R.string.preference_update_success);
        // The company name is read from the nested Company_Info object of the re-fetched profile.
        assertEquals("Jade River Imports Ltd.", profile().getAsJsonObject("Company_Info").get("CorpName").getAsString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordChangedAndTheStoredPasswordFollows() throws Exception {
        Member.logIn("1102", "password@peltevan.example", "password123", "進出口公司", "password@peltevan.example");
        ProfilePasswordChangeActivity activity = Robolectric.setupActivity(ProfilePasswordChangeActivity.class);
        type(activity, R.id.edit_old_password, "password123");
        type(activity, R.id.edit_new_password, "password456");
        type(activity, R.id.edit_confirm_new_password, "password456");
        activity.findViewById(R.id.toolbar_save).performClick();
        Member.toast(R.string.modify_done_pwd);

        // The stored Password preference follows the change.
        assertEquals("password456", Application.getPreferences().getString("Password", ""));
        // The stand-in now signs the member in with the new password.
        assertNotNull(new APICall("User_Profile").fetchObject("?$expand=Company_Info,aspnet_Users"));
    }

    @Test
    public void passwordMismatchAndWrongCurrentPasswordAreRefused() throws Exception {
        Member.logIn("1001", "buyer@peltevan.example", "buyer123", "進出口公司", "buyer@peltevan.example");
        ProfilePasswordChangeActivity activity = Robolectric.setupActivity(ProfilePasswordChangeActivity.class);
        // The mismatch between the new password and its confirmation is caught locally first,
        // before the wrong current password can matter.
        type(activity, R.id.edit_old_password, "buyer999");
        type(activity, R.id.edit_new_password, "buyer456");
        type(activity, R.id.edit_confirm_new_password, "buyer465");
        activity.findViewById(R.id.toolbar_save).performClick();
        assertEquals(activity.getString(R.string.alert_input_password_nomatch), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.edit_confirm_new_password, "buyer456");
        // With the confirmation fixed, the wrong current password is refused with password_error,
        // and the stored password stays "buyer123".
        activity.findViewById(R.id.toolbar_save).performClick();
        Member.toast(R.string.password_error);
        assertEquals("buyer123", Application.getPreferences().getString("Password", ""));
    }
}
