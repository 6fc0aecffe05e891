/*
 * Counts app opens and, once enough have passed, asks the Play in-app review API for a review
 * flow. Each construction increments a counter kept as a string preference, and the threshold and
 * show mode come from the JSON in AppConfigs.APP_DATA. A flag preference set after the flow
 * completes stops further attempts, and outcomes are reported as ApiJobHandler events. Any parse
 * or lookup failure is swallowed, so a bad config shows nothing.
 */
package top.dramerel.app.dialogs;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Random;

import top.dramerel.app.api.ApiJobHandler;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.PreferencesUtils;

public class GoogleReviewDialog {


    public GoogleReviewDialog(Context context, Activity activity) {

        try {

            // Read, add one, write back as text: a stored "4" becomes "5". This runs even after
            // the review was seen, and a non-numeric stored value throws and skips everything
            // below.
            String user_steps = String.valueOf(Integer.parseInt(PreferencesUtils.getStringSinglePrefs("user_app_open_steps", "0")) + 1);
            PreferencesUtils.setStringSinglePref("user_app_open_steps", user_steps);


            if (PreferencesUtils.getStringSinglePrefs("user_saw_in_app_review", "false").equals("false")) {
                // Re-reads the counter just written, so with a threshold of 5 the fifth open is
                // the first eligible one.
                if (Integer.parseInt(PreferencesUtils.getStringSinglePrefs("user_app_open_steps", "0")) >= Integer.parseInt(AppConfigs.APP_DATA.getString("google_review_show_steps"))) {

                    if (shouldShowGoogleDialog(AppConfigs.APP_DATA.getString("google_review_show_status"))) {

                        ReviewManager manager = ReviewManagerFactory.create(context);

                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            // A failed request leaves the seen flag unset, so the next eligible
                            // open tries again.
                            if (task.isSuccessful()) {
                                // We got the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                                flow.addOnCompleteListener(flowTask -> {
                                    // The flow has finished. The API does not indicate whether the user
                                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                                    // matter the result, we continue our app flow.


                                    PreferencesUtils.setStringSinglePref("user_saw_in_app_review", "true");

                                    // set event
                                    ApiJobHandler.setEvent(activity, "GOOGLE_REVIEW_SUCCESSFUL", "user rate to application");
                                });

                            } else {
                                // There was some problem, log or handle the error code.

                                // set event
                                ApiJobHandler.setEvent(activity, "GOOGLE_REVIEW_NOT_SUCCESSFUL", "error in google review loader");
                            }
                        });


                    }

                }
            }

        } catch (Exception ignored) {

        }

    }


    /**
     * Maps the config mode: "enable" always shows, "random" shows when nextInt(10) is even (five
     * of ten values, about half the calls), and anything else never shows.
     */
    private boolean shouldShowGoogleDialog(String showStatus) {

        if (showStatus.equals("enable")) {
            return true;
        } else if (showStatus.equals("random")) {
            if ((new Random().nextInt(10)) % 2 == 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }


}
