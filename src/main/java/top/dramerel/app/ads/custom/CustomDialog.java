/*
 * Shows a server-configured, non-cancelable dialog with a title, text, an action button and a
 * cancel button. The constructor decides whether to show it. If custom_dialog_time is "always",
 * the dialog can show on every run. Otherwise that value is parsed as a number and compared with
 * the stored last_custom_dialog_time, so each new value shows at most once. shouldShowCustomDialog
 * then applies the enable/random status gate. initCustomDialog inflates the layout, fills in the
 * texts, records the time value and wires both buttons.
 */
package top.dramerel.app.ads.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import org.json.JSONObject;

import top.dramerel.app.R;
import top.dramerel.app.api.ApiJobHandler;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.PreferencesUtils;

public class CustomDialog {

    /**
     * This is assigned only at the end of initCustomDialog. The cancel listener reads it on click,
     * which is after the assignment.
     */
    private AlertDialog customDialog;

    public CustomDialog(Activity activity){
        try {
            if (AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_time").equals("always")) {
                if (shouldShowCustomDialog()) {
                    initCustomDialog(activity, AppConfigs.APP_DATA.getJSONObject("custom_dialog_details"));
                }
            } else if (Long.parseLong(PreferencesUtils.getStringSinglePrefs("last_custom_dialog_time", "0")) != Long.parseLong(AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_time"))) {
                // The time is stored only when the dialog is actually built, so a failed "random"
                // roll leaves it eligible again on the next run.
                if (shouldShowCustomDialog()) {
                    initCustomDialog(activity, AppConfigs.APP_DATA.getJSONObject("custom_dialog_details"));
                }
            }
        }catch (Exception e) {

        }
    }

    private boolean shouldShowCustomDialog() {
        try {
            // "enable" always passes. "random" passes when nextInt(10) is even, which is five of
            // ten values, about half. Anything else fails.
            if (AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_show_status").equals("enable")) {
                return true;
            } else if (AppConfigs.APP_DATA.getJSONObject("custom_dialog_details").getString("custom_dialog_show_status").equals("random")) {
                Random random = new Random();
                int number = random.nextInt(10);
                if (number % 2 == 0) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void initCustomDialog(Activity activity, JSONObject custom_dialog_details) throws Exception {
        // The event name carries the time value as a suffix, for example CUSTOM_DIALOG_SHOW_17, so
        // each campaign is counted separately.
        ApiJobHandler.setEvent(activity,"CUSTOM_DIALOG_SHOW_" + custom_dialog_details.getString("custom_dialog_time") , "user sow custom dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_custom, null);
        builder.setView(view);
        TextView tv_title = view.findViewById(R.id.dc_title);
        TextView tv_description = view.findViewById(R.id.dc_description);
        LinearLayout btn_click = view.findViewById(R.id.dc_btn_click);
        TextView tv_click = view.findViewById(R.id.dc_tv_click);
        LinearLayout btn_cancel = view.findViewById(R.id.dc_cancel);

        tv_title.setText(custom_dialog_details.getString("custom_dialog_title"));
        tv_description.setText(custom_dialog_details.getString("custom_dialog_details"));
        tv_click.setText(custom_dialog_details.getString("custom_dialog_button_title"));

        // The time is recorded before the dialog is shown. It then counts as seen even if the user
        // only presses cancel.
        PreferencesUtils.setStringSinglePref("last_custom_dialog_time", custom_dialog_details.getString("custom_dialog_time"));

        // The action button opens the URL but does not dismiss the dialog.
        btn_click.setOnClickListener(v-> {
            try {
                ApiJobHandler.setEvent(activity,"CUSTOM_DIALOG_BUTTON_CLICK_" + custom_dialog_details.getString("custom_dialog_time") , "user clicked os custom dialog button");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(custom_dialog_details.getString("custom_dialog_button_event_url")));
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "Can`t Load!", Toast.LENGTH_SHORT).show();
            }
        });

        btn_cancel.setOnClickListener(v-> {
            customDialog.dismiss();
        });

        // With cancelable off, back and outside touches do nothing, so only the cancel button
        // closes the dialog.
        builder.setCancelable(false);
        customDialog = builder.create();
        customDialog.show();
    }
}
