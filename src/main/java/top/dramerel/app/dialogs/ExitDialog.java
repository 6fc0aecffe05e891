/*
 * Confirms leaving the app: the constructor builds and shows the dialog, with the ad holder in the
 * shared yes/no layout hidden. Tapping exit dismisses the dialog and then finishes the given
 * activity; cancel or a back press only closes it.
 */
package top.dramerel.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import top.dramerel.app.R;

public class ExitDialog {

    private AlertDialog alertDialog;

    public ExitDialog(Activity activity) {
        initExitDialog(activity);
    }

    private void initExitDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);
        TextView dialog_title = dialogView.findViewById(R.id.dyn_tv_description);
        Button dialog_yes_button = dialogView.findViewById(R.id.dyn_btn_yes);
        Button dialog_no_button = dialogView.findViewById(R.id.dyn_btn_no);

        // Not Using Ads
        dialogView.findViewById(R.id.dyn_native_ads_holder).setVisibility(View.GONE);

        dialog_title.setText("Are you want exit application?");
        dialog_no_button.setText("Cancel");
        dialog_yes_button.setText("Exit");


        dialog_no_button.setOnClickListener(vn -> alertDialog.dismiss());
        dialog_yes_button.setOnClickListener(vy -> {
            // Dismissed before finish so the dialog is not left attached to an activity that is
            // being torn down.
            alertDialog.dismiss();
            activity.finish();
        });

        builder.setView(dialogView);
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }

}
