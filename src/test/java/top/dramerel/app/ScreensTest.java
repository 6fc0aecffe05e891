/*
 * Works through the home screen's side menu and controls. Each test starts on home, taps an entry
 * through tap, and checks the fragment it opens, the intent or toast it produces, the preference
 * it stores or the record it leaves. view and fragment look screens up by fragment name, and
 * fragment giving null shows that a screen was removed, which is how going back is checked.
 * Intents are read with getNextStartedActivity right after the tap that starts them.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.dramerel.app.fragments.SpeedUpFragment;
import top.dramerel.app.utils.PreferencesUtils;

/**
 * Contact us, the menu links, the kill switch, the Settings, About us and Speed up
 * screens, Back and Exit on home.
 */
public class ScreensTest extends AppTestBase {

    private void tap(int id) {
        // The short idle lets the click's fragment transaction and posted work run before the
        // caller looks for the new screen.
        view("HomeFragment", id).performClick();
        idle(100);
    }

    @Test
    public void contactUsSendsTheFormAndGoesBack() {
        startToHome();
        tap(R.id.cnl_ll_contact_us);
        ((CheckBox) view("ContactUsFragment", R.id.fcu_ch_speed)).setChecked(true);
        ((CheckBox) view("ContactUsFragment", R.id.fcu_ch_servers)).setChecked(true);
        ((EditText) view("ContactUsFragment", R.id.fcu_et_suggestion)).setText("Slow at night");
        ((EditText) view("ContactUsFragment", R.id.fcu_et_email)).setText("user@example.com");
        // Only speed and servers are ticked, so the record below must hold the string 1 for those
        // two issues and 0 for the other three.
        view("ContactUsFragment", R.id.fcu_btn_send).performClick();

        // Sending closes the contact screen, and only then is the toast checked.
        waitUntil(() -> fragment("ContactUsFragment") == null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Information has been sent."));
        // Only one form is sent in this test, so the first contact record is that form.
        JSONObject sent = records("contact").get(0);
        assertEquals("1", sent.optString("speed_issue"));
        assertEquals("1", sent.optString("servers_issue"));
        assertEquals("0", sent.optString("ads_issue"));
        assertEquals("0", sent.optString("connection_issue"));
        assertEquals("0", sent.optString("application_issue"));
        assertEquals("Slow at night", sent.optString("description"));
        assertEquals("user@example.com", sent.optString("email"));

        // A later request carries none of the form's fields.
        tap(R.id.fh_iv_connection);
        // Waiting for the connect state makes sure the later record exists before its fields are
        // checked.
        waitUntil(() -> recorded("connections", "connection_state", "connect"));
        assertTrue(records("connections").stream().noneMatch(r -> r.has("description") || r.has("speed_issue")));
    }

    @Test
    public void menuLinksShareRateAndOpenThePrivacyPolicy() throws Exception {
        startToHome();
        tap(R.id.cnl_ll_share);
        // Each read comes right after its own tap, so it takes that tap's intent off the recorded
        // starts.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Download T VPN : https://panel.example/download", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.cnl_ll_rate_us);
        assertEquals("market://details?id=com.tvpn.tgroup.app", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(R.id.cnl_ll_privacy_policies);
        assertEquals("https://panel.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());

        // Without privacy_policies_url in the data, the entry shows a toast instead of opening a
        // page.
        result().remove("privacy_policies_url");
        writeData();
        startToHome();
        tap(R.id.cnl_ll_privacy_policies);
        assertEquals("Can`t load at this moments.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void killSwitchIsKeptAndItsDialogOpensVpnSettings() {
        startToHome();
        Switch killSwitch = view("HomeFragment", R.id.switche);
        // performClick toggles the switch, and the choice is stored as the string true, not a
        // boolean, under KillSwitch.
        killSwitch.performClick();
        assertEquals("true", PreferencesUtils.getStringSinglePrefs("KillSwitch", "false"));
        // A fresh start reads the stored value back, so the switch comes up checked.
        startToHome();
        assertTrue(((Switch) view("HomeFragment", R.id.switche)).isChecked());

        tap(R.id.killonoff);
        // The kill switch dialog is an androidx AlertDialog, so it is cast to that type to reach
        // its buttons; its negative button opens the system VPN settings.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsAndAboutUsOpenAndGoBack() {
        startToHome();
        tap(R.id.cnl_ll_setting);
        assertTrue(fragment("SettingsFragment").isVisible());
        view("SettingsFragment", R.id.arrow_back).performClick();
        // Back removes the settings fragment rather than hiding it, since fragment then gives
        // null.
        assertEquals(null, fragment("SettingsFragment"));

        tap(R.id.cnl_ll_about_us);
        // The expected text holds two spaces after the colon.
        assertEquals("Version :  T-0.1.5", ((TextView) view("AboutUsFragment", R.id.fa_tv_version)).getText().toString());
        view("AboutUsFragment", R.id.arrow_back).performClick();
        assertEquals(null, fragment("AboutUsFragment"));
        assertTrue(fragment("HomeFragment").isVisible());
    }

    /** Connects, then taps the boost entry that home shows while connected. */
    private void openSpeedUpWhileConnected() {
        startToHome();
        tap(R.id.fh_iv_connection);
        // The boost entry is shown only while connected, so the tap waits until it is shown after
        // connecting.
        waitUntil(() -> view("HomeFragment", R.id.fn_tv_boost_speed).isShown());
        tap(R.id.fn_tv_boost_speed);
        view("SpeedUpFragment", R.id.fsu_btn_boost).performClick();
    }

    @Test
    public void speedUpBoostsOnceTheRewardIsEarnedAndGoesBack() throws Exception {
        openSpeedUpWhileConnected();
        // Boosting finishes asynchronously, and this toast marks that it succeeded.
        waitUntil(() -> "Speed is on top!".equals(ShadowToast.getTextOfLatestToast()));
        // IS_SPEED_UP is a static flag on SpeedUpFragment, read here directly.
        assertTrue(SpeedUpFragment.IS_SPEED_UP);
        view("SpeedUpFragment", R.id.arrow_back).performClick();
        assertEquals(null, fragment("SpeedUpFragment"));
        assertTrue(fragment("HomeFragment").isVisible());
    }

    @Test
    public void speedUpWithoutItsAdFails() throws Exception {
        // Without boost_speed_ads in the ad settings, the boost fails at once: the toast and flag
        // are checked right after the click, with no wait.
        result().getJSONObject("ad_services_details").remove("boost_speed_ads");
        writeData();
        openSpeedUpWhileConnected();
        assertEquals("Can`t boost up!", ShadowToast.getTextOfLatestToast());
        assertFalse(SpeedUpFragment.IS_SPEED_UP);
    }

    @Test
    public void backOnHomeAsksToExitAndExitCloses() {
        startToHome();
        // Back on home does not leave; it opens a yes/no dialog whose Yes finishes the activity.
        activity.onBackPressed();
        android.app.AlertDialog exit = latestDialog();
        assertEquals("Are you want exit application?", ((TextView) exit.findViewById(R.id.dyn_tv_description)).getText().toString());
        exit.findViewById(R.id.dyn_btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }
}
