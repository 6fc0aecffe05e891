/*
 * Asks whether to connect to a newly selected server; the constructor builds and shows the dialog
 * at once. The caller's Runnable runs only when the user taps the confirm button, and the dialog
 * is dismissed after it returns. The other button, a back press or a tap outside only closes the
 * dialog.
 */
package top.dramerel.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import top.dramerel.app.R;

public class ChangeServerDialog {

    /**
     * Assigned before show, so it is set by the time any click listener can fire, and both lambdas
     * dismiss through it.
     */
    private AlertDialog alertDialog;

    public ChangeServerDialog(Activity activity, Runnable runnable) {
        initChangeServerDialog(activity, runnable);
    }

    private void initChangeServerDialog(Activity activity, Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);
        TextView dialog_title = dialogView.findViewById(R.id.dyn_tv_description);
        Button dialog_yes_button = dialogView.findViewById(R.id.dyn_btn_yes);
        Button dialog_no_button = dialogView.findViewById(R.id.dyn_btn_no);

        // Not Using Ads
        dialogView.findViewById(R.id.dyn_native_ads_holder).setVisibility(View.GONE);

        dialog_title.setText("Select Server Has been Changed, Do you want to connect to new server?");
        dialog_no_button.setText("No");
        dialog_yes_button.setText("Yes, Connect");


        dialog_no_button.setOnClickListener(vn -> alertDialog.dismiss());
        dialog_yes_button.setOnClickListener(vy -> {
            runnable.run();
            alertDialog.dismiss();
        });

        builder.setView(dialogView);
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();

    }


}
