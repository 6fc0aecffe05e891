package top.dramerel.app.utils;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Package names the panel keeps out of the tunnel. Users can't include them again.
 */
public class BlockedAppsUtils {

    public static ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();

    public BlockedAppsUtils(Activity activity, JSONArray blocked_apps_details) throws JSONException {
        ArrayList<String> packages = new ArrayList<>();
        for (int i = 0; i < blocked_apps_details.length(); i++)
            packages.add(blocked_apps_details.getString(i));
        REMOTE_BLOCKED_APPS = packages;
    }
}
