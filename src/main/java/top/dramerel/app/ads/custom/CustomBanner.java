/*
 * Shows a server-configured promotional banner image. The constructor checks custom_banner_details
 * in AppConfigs.APP_DATA. If the banner should show, it loads the image URL into the given
 * ImageView, reports a show event, and wires a click that reports a click event and opens the
 * event URL in a view intent. Any JSON failure during setup is swallowed, which leaves the
 * ImageView untouched.
 */
package top.dramerel.app.ads.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import java.util.Random;

import top.dramerel.app.api.ApiJobHandler;
import top.dramerel.app.network.HttpRequestWrapper;
import top.dramerel.app.network.NetworkUtils;
import top.dramerel.app.utils.AppConfigs;

public class CustomBanner {
    public CustomBanner(Activity activity, ImageView img_banner) {
        try {
            if (shouldShowCustomBanner()) {
                HttpRequestWrapper.LoadImageFromURL(activity, AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_image_url"), img_banner);
                ApiJobHandler.setEvent(activity, "CUSTOM_BANNER_SHOW", "user sow custom banner");
                // The target URL is read from APP_DATA when the click happens, not when the banner
                // is constructed.
                img_banner.setOnClickListener(view -> {
                    try {
                        ApiJobHandler.setEvent(activity, "CUSTOM_BANNER_CLICK", "user clicked os custom Banner");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_event_url")));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        NetworkUtils.showToastError(activity, "Can`t load at this moments.", e.toString());
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    private boolean shouldShowCustomBanner() {
        try {
            // "true" always shows the banner. "random" shows it about half the time: nextInt(10)
            // yields 0 to 9, and five of those values are even. Any other value, or a missing key,
            // returns false.
            if (AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_show_status").equals("true")){
                return true;
            } else if (AppConfigs.APP_DATA.getJSONObject("custom_banner_details").getString("custom_banner_show_status").equals("random")){
                Random random = new Random();
                int number = random.nextInt(10);
                if (number % 2 == 0) return true;
            }
        } catch (Exception e){

        }
        return false;
    }
}
