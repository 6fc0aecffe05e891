/*
 * Drives start-up through edited panel data and checks the promotions it produces: the update
 * prompt, the custom dialog, the custom banner and the review request. Each test changes the
 * result JSON and calls writeData before startToHome. It then finds the resulting dialog by one of
 * its view ids through dialogWith, reads any opened link through openedLink, and waits for the
 * expected event names among the recorded events. Between two starts in one test,
 * ShadowDialog.reset clears the recorded dialogs, so dialogWith only sees those from the later
 * start.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import top.dramerel.app.utils.DeviceUtils;

/**
 * The update prompt, the custom dialog and banner, the review request.
 */
public class PromotionsTest extends AppTestBase {

    /** The last dialog shown that holds this view. */
    private static Dialog dialogWith(int id) {
        // Scans every dialog ShadowDialog has recorded since the last reset and keeps overwriting
        // found, so the latest match wins. Null means no such dialog was made, which the
        // assertNull checks rely on. A closed dialog stays in that list, so the tests check
        // isShowing separately.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(id) != null)
                found = dialog;
        return found;
    }

    private String openedLink() {
        // getNextStartedActivity takes the intent it returns off Robolectric's record of started
        // activities, so each read sees a new start, and null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void updatePromptOffersLaterAndUpdateNow() throws Exception {
        result().getJSONObject("version_details").put("update_show_status", "true");
        writeData();
        startToHome();
        Dialog update = dialogWith(R.id.du_update_now);
        // The same version string, 0.1.6, ends the click event's name checked below.
        assertEquals("New version : 0.1.6", ((TextView) update.findViewById(R.id.du_update_version)).getText().toString());

        update.findViewById(R.id.du_update_now).performClick();
        assertEquals("https://panel.example/download", openedLink());
        waitUntil(() -> recorded("events", "event_name", "UPDATE_BUTTON_CLICK_0.1.6"));
        // Update now opens the download link but leaves the prompt showing; only Later closes it.
        assertTrue(update.isShowing());

        update.findViewById(R.id.du_update_later).performClick();
        assertFalse(update.isShowing());
    }

    @Test
    public void versionsAreComparedPartByPart() throws Exception {
        String installed = DeviceUtils.AppVersionName;
        DeviceUtils.AppVersionName = "1.9";
        try {
            // put returns the same JSONObject, so details keeps a handle for changing
            // latest_version later. Worked case: installed 1.9 against 1.10 compares 1 with 1,
            // then 9 with 10, so 1.10 is newer and the prompt shows, although as text or as a
            // decimal 1.10 would sort below 1.9.
            JSONObject details = result().getJSONObject("version_details").put("update_show_status", "true").put("latest_version", "1.10");
            writeData();
            startToHome();
            assertTrue(dialogWith(R.id.du_update_now).isShowing());

            ShadowDialog.reset();
            details.put("latest_version", "1.8");
            writeData();
            startToHome();
            // With 1.8 below the installed 1.9, no update dialog is created at all.
            assertNull(dialogWith(R.id.du_update_now));
        } finally {
            // AppVersionName is static, so it is put back even when an assertion fails, keeping
            // later tests on the installed value.
            DeviceUtils.AppVersionName = installed;
        }
    }

    @Test
    public void aForcedUpdateHasNoLaterAndCannotBeClosed() throws Exception {
        result().getJSONObject("version_details").put("update_show_status", "true").put("force_update_enabled", "true");
        writeData();
        startToHome();
        Dialog update = dialogWith(R.id.du_update_now);
        // A forced update hides Later and makes the dialog non-cancelable, so Back cannot close it
        // either.
        assertEquals(View.GONE, update.findViewById(R.id.du_update_later).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
    }

    @Test
    public void customDialogShowsOncePerTimeOrAlways() throws Exception {
        // A custom_dialog_time of 5 shows the dialog once for that value: both events end in _5,
        // and a second start on the same data shows nothing.
        JSONObject details = result().getJSONObject("custom_dialog_details").put("custom_dialog_show_status", "enable").put("custom_dialog_time", "5");
        writeData();
        startToHome();
        Dialog custom = dialogWith(R.id.dc_btn_click);
        assertEquals("Welcome", ((TextView) custom.findViewById(R.id.dc_title)).getText().toString());
        custom.findViewById(R.id.dc_btn_click).performClick();
        assertEquals("https://panel.example/news", openedLink());
        custom.findViewById(R.id.dc_cancel).performClick();
        assertFalse(custom.isShowing());
        waitUntil(() -> recorded("events", "event_name", "CUSTOM_DIALOG_SHOW_5") && recorded("events", "event_name", "CUSTOM_DIALOG_BUTTON_CLICK_5"));

        // Without this reset, dialogWith could still find the first start's dialog, and the null
        // below would not prove the second start made none.
        ShadowDialog.reset();
        startToHome();
        assertNull(dialogWith(R.id.dc_btn_click));

        // With always, the dialog comes back on a start even after it has been seen.
        details.put("custom_dialog_time", "always");
        writeData();
        startToHome();
        assertTrue(dialogWith(R.id.dc_btn_click).isShowing());
    }

    @Test
    public void customBannerShowsItsImageAndOpensItsLink() throws Exception {
        startToHome();
        ImageView banner = view("HomeFragment", R.id.fh_custom_banner_ads);
        // The banner image is set after start-up, so the click waits until a drawable is present.
        waitUntil(() -> banner.getDrawable() != null);

        banner.performClick();
        assertEquals("https://panel.example/promo", openedLink());
        waitUntil(() -> recorded("events", "event_name", "CUSTOM_BANNER_SHOW") && recorded("events", "event_name", "CUSTOM_BANNER_CLICK"));
    }

    @Test
    public void reviewIsRequestedFromTheConfiguredOpen() throws Exception {
        // Worked case: with steps at 2, the first start records no GOOGLE_REVIEW event during two
        // idle seconds, and the second start does.
        result().put("google_review_show_steps", "2");
        writeData();
        startToHome();
        idle(2000);
        assertTrue(records("events").stream().noneMatch(r -> r.optString("event_name").startsWith("GOOGLE_REVIEW")));

        startToHome();
        waitUntil(() -> records("events").stream().anyMatch(r -> r.optString("event_name").startsWith("GOOGLE_REVIEW")));
    }
}
