/*
 * Wraps a non-cancelable busy dialog whose image spins continuously. The constructor only builds
 * the dialog and the animation. Callers then pair show and dismiss, which attach the rotation
 * before showing and clear it before closing.
 */
package top.dramerel.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import top.dramerel.app.R;

public class ProcessDialog {
    private AlertDialog alertDialog;
    private RotateAnimation rotateAnimation;
    private ImageView rotate_view;

    public ProcessDialog(Activity activity) {
        initProcessDialog(activity);
    }

    private void initProcessDialog(Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_dvpn_ProcessDialog);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_process, null);

        rotate_view = dialogView.findViewById(R.id.dp_iv_process);
        // Turns counter-clockwise nearly a full turn about the image centre, 1300 ms per pass at
        // constant speed, repeating without end.
        rotateAnimation = new RotateAnimation(0, -358,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1300);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        dialogBuilder.setView(dialogView);
        // Back presses and outside taps cannot close it; only dismiss does.
        dialogBuilder.setCancelable(false);
        alertDialog = dialogBuilder.create();
    }

    public void show() {
        rotate_view.setAnimation(rotateAnimation);
        alertDialog.show();
    }

    public void dismiss() {
        if (rotateAnimation != null)
            rotate_view.clearAnimation();

        alertDialog.dismiss();
    }
}
