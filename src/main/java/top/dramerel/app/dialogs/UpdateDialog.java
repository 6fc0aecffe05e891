/*
 * Decides from a server JSON response whether to offer an app update and, if so, shows the update
 * dialog during construction. The constructor reads the version_details object and asks
 * should_show_update. That check combines a show mode with a dotted-number comparison of the
 * latest version against the installed version name, stripped of suffixes. Any JSON error leaves
 * the dialog unshown.
 */
package top.dramerel.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import org.json.JSONObject;

import top.dramerel.app.R;
import top.dramerel.app.api.ApiJobHandler;
import top.dramerel.app.utils.DeviceUtils;

public class UpdateDialog {

    private final Activity activity;
    private JSONObject update_details;
    private AlertDialog alertDialog;

    /**
     * Set before the show decision, so it holds the link even when no dialog appears.
     */
    public static String UPDATE_LINK;
    /**
     * Becomes true only once the dialog has been built and shown; nothing here resets it.
     */
    public static boolean APPLICATION_HAVE_UPDATE = false;

    public UpdateDialog(Activity activity, JSONObject update_details) {
        this.activity = activity;

        try {
            this.update_details = update_details.getJSONObject("version_details");
            UPDATE_LINK = this.update_details.getString("update_button_event_url");
            // If building the dialog throws, the flag stays unset.
            if (should_show_update()) {
                initUpdateDialog();
                APPLICATION_HAVE_UPDATE = true;
            }
        } catch (Exception ignored) {

        }
    }

    private void initUpdateDialog() throws Exception {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);

        dialogBuilder.setView(dialogView);

        TextView du_update_title = dialogView.findViewById(R.id.du_update_title);
        TextView du_update_description = dialogView.findViewById(R.id.du_update_description);
        TextView du_update_version = dialogView.findViewById(R.id.du_update_version);
        TextView du_update_size = dialogView.findViewById(R.id.du_update_size);

        du_update_title.setText(update_details.getString("update_title"));
        du_update_description.setText(update_details.getString("update_details"));
        du_update_version.setText("New version : " + update_details.getString("latest_version"));
        du_update_size.setText("Update Size : " + update_details.getString("update_size") + " MB");

        // With a forced update the later button is hidden, and since the dialog is not cancelable
        // the user can only leave it through the update button.
        if (update_details.getString("force_update_enabled").equals("true")){
            dialogView.findViewById(R.id.du_update_later).setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.du_update_later).setOnClickListener(v -> {
            alertDialog.dismiss();
        });
        dialogView.findViewById(R.id.du_update_now).setOnClickListener(v -> {

            try {

                // The event name carries the version, e.g. "UPDATE_BUTTON_CLICK_2.1". A missing
                // field, or an activity that cannot open the link, ends in the toast instead.
                ApiJobHandler.setEvent(activity, "UPDATE_BUTTON_CLICK_"+update_details.getString("latest_version"), "user clicked on update button");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(UPDATE_LINK));
                activity.startActivity(intent);
            } catch (Exception ee) {
                Toast.makeText(activity, "Can`t Load!", Toast.LENGTH_SHORT).show();
            }
        });


        dialogBuilder.setCancelable(false);

        alertDialog = dialogBuilder.create();

        alertDialog.show();
    }

    private boolean should_show_update() {
        try {
            // Mode "true" shows whenever the installed version is older. "random" first needs an
            // even nextInt(10), about half the calls. Other modes or missing fields return false.
            if (update_details.getString("update_show_status").equals("true")) {
                if (isOldVersion(update_details.getString("latest_version"), getCleanVersionName())) {
                    return true;
                }
            }else if (update_details.getString("update_show_status").equals("random")) {
                if ((new Random().nextInt(10)) % 2 == 0) {
                    if (isOldVersion(update_details.getString("latest_version"), getCleanVersionName())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Strips a suffix after the first "-" or "@", e.g. "1.4-beta" becomes "1.4". Each split works
     * on the raw name, so when both appear the "@" cut wins: "1.4-beta@x" becomes "1.4-beta".
     */
    private String getCleanVersionName() {
        String cleaningName = DeviceUtils.AppVersionName;
        if (DeviceUtils.AppVersionName.contains("-"))
            cleaningName = DeviceUtils.AppVersionName.split("-")[0];

        if (DeviceUtils.AppVersionName.contains("@"))
            cleaningName = DeviceUtils.AppVersionName.split("@")[0];

        return cleaningName;
    }

    private boolean isOldVersion(String latest_version, String current_version){

        try {

            // When every dot-separated part parses as a number, the parts are compared in turn, so
            // "2.1" against "2.0" and "1.10" against "1.9" count as old. If any part fails, any
            // text difference counts as old, e.g. "2.1b" against "2.1".
            String[] latest_parts = latest_version.split("\\.");
            String[] current_parts = current_version.split("\\.");

            for (int i = 0; i < Math.max(latest_parts.length, current_parts.length); i++) {
                // A missing part counts as zero, so "2.0" against "2" is equal and not old.
                int latest_part = i < latest_parts.length ? Integer.parseInt(latest_parts[i]) : 0;
                int current_part = i < current_parts.length ? Integer.parseInt(current_parts[i]) : 0;
                if (current_part != latest_part)
                    return current_part < latest_part;
            }
            return false;

        } catch (Exception ignored) {
        }

        // Versions that are not numbers are compared as text
        if (!latest_version.equals(current_version)){
            return true;
        }else {
            return false;
        }
    }



}
