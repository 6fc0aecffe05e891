/*
 * Fragment for the settings screen. It inflates fragment_settings, sends the back arrow to the
 * hosting activity, and binds one switch both ways to a string preference: it is read when the
 * view is built and written on each tap.
 */
package top.dramerel.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import top.dramerel.app.R;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.utils.PreferencesUtils;

/**
 * Shows the kill switch setting, kept as the same "KillSwitch" preference the home screen uses.
 */
public class SettingsFragment extends Fragment {

    public static final String FRAGMENT_NAME = "SettingsFragment";

    // fragment variables
    private View SettingsFragmentView;

    // other variables
    private ChangeFragmentListener changeFragmentListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SettingsFragmentView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Must run after inflation, because initVariables finds its views in SettingsFragmentView.
        initVariables();

        return SettingsFragmentView;
    }

    private void initVariables() {
        // The hosting activity must implement ChangeFragmentListener, or this cast throws
        // ClassCastException.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        SettingsFragmentView.findViewById(R.id.arrow_back).setOnClickListener(v -> {
            changeFragmentListener.backFragment();
        });

        Switch killSwitch = SettingsFragmentView.findViewById(R.id.fs_switch_kill);
        // The value is stored as text. Only the exact string "true" turns the switch on, and a
        // missing value reads as "false".
        killSwitch.setChecked(PreferencesUtils.getStringSinglePrefs("KillSwitch", "false").equals("true"));
        // A click listener means only user taps write, so the setChecked above is not written
        // back. The Switch toggles before onClick runs, so isChecked already holds the new state:
        // turning it on stores "true".
        killSwitch.setOnClickListener(view -> PreferencesUtils.setStringSinglePref("KillSwitch", String.valueOf(killSwitch.isChecked())));
    }

}
