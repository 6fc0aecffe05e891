/*
 * Fragment for the about screen. It inflates fragment_about_us, sends the back arrow to the
 * hosting activity's navigation, and fills in the app name and the version label from
 * DeviceUtils.AppVersionName.
 */
package top.dramerel.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import top.dramerel.app.R;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.utils.DeviceUtils;

/**
 * Shows the app's name and version.
 */
public class AboutUsFragment extends Fragment {

    public static final String FRAGMENT_NAME = "AboutUsFragment";

    // fragment variables
    private View AboutUsFragmentView;

    // other variables
    private ChangeFragmentListener changeFragmentListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AboutUsFragmentView = inflater.inflate(R.layout.fragment_about_us, container, false);

        // Must run after inflation, because initVariables looks up views inside
        // AboutUsFragmentView.
        initVariables();

        return AboutUsFragmentView;
    }

    private void initVariables() {
        // The hosting activity must implement ChangeFragmentListener. Otherwise this cast throws
        // ClassCastException while the view is created.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        AboutUsFragmentView.findViewById(R.id.arrow_back).setOnClickListener(v -> {
            // Going back is left to the activity, which manages the stacked screens.
            changeFragmentListener.backFragment();
        });

        ((TextView) AboutUsFragmentView.findViewById(R.id.fa_tv_app_name)).setText(R.string.app_name);
        ((TextView) AboutUsFragmentView.findViewById(R.id.fa_tv_version)).setText("Version : " + DeviceUtils.AppVersionName);
    }

}
