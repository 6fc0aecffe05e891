/*
 * Asks the user to confirm a disconnect, building and showing the dialog from the constructor. A
 * native ad held in a static field, set elsewhere, is rendered into the layout's ad holder when
 * present; otherwise the holder is emptied and hidden. Confirming destroys and clears that shared
 * ad before running the caller's Runnable, so later dialogs show no ad until the field is set
 * again.
 */
package top.dramerel.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import top.dramerel.app.R;
import top.dramerel.app.ads.admob.AdmobNativeAds;

public class DisconnectDialog {

    private AlertDialog alertDialog;
    private FrameLayout nativeAdView = null;
    /**
     * Shared by all instances; it is read when the dialog is built and again on confirm, and set
     * back to null once destroyed.
     */
    public static NativeAd disconnectNativeAds = null;

    public DisconnectDialog(Activity activity, Runnable runnable) {
        initDisconnectDialog(activity, runnable);
    }

    private void initDisconnectDialog(Activity activity, Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_yes_or_no, null);
        TextView dialog_title = dialogView.findViewById(R.id.dyn_tv_description);
        Button dialog_yes_button = dialogView.findViewById(R.id.dyn_btn_yes);
        Button dialog_no_button = dialogView.findViewById(R.id.dyn_btn_no);

        // Ads
        nativeAdView = dialogView.findViewById(R.id.dyn_native_ads_holder);

        if (disconnectNativeAds != null){
            Log.e("nonul", "nonul");
            AdmobNativeAds.populateUnifiedNativeAdView(activity, disconnectNativeAds,nativeAdView);
        }else{
            nativeAdView.removeAllViews();
            nativeAdView.setVisibility(View.GONE);
        }

        dialog_title.setText("Are you sure to disconnect?");
        dialog_no_button.setText("Cancel");
        dialog_yes_button.setText("disconnect");


        dialog_no_button.setOnClickListener(vn -> alertDialog.dismiss());
        dialog_yes_button.setOnClickListener(vy -> {

            // Checked again on click because the static ad may have been cleared or replaced since
            // this dialog was built.
            if (disconnectNativeAds != null){
                if (nativeAdView != null)
                    nativeAdView.removeAllViews();
                disconnectNativeAds.destroy();
                disconnectNativeAds = null;
            }

            runnable.run();
            alertDialog.dismiss();
        });

        builder.setView(dialogView);
        builder.setCancelable(true);
        alertDialog = builder.create();
        alertDialog.show();
    }

}
