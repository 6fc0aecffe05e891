/*
 * Fragment for the speed boost screen. Tapping the boost button shows a ProcessDialog and starts
 * an AdmobRewardedAds load for "boost_speed_ads" with no timeout. The dialog closes once the load
 * result arrives, and the rewarded wrapper shows the ad itself. The reward callback sets the
 * static IS_SPEED_UP, which outlives this fragment, so a recreated view shows the boosted text at
 * once. The close callback then either confirms the boost or tells the user to watch the whole ad.
 */
package top.dramerel.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.rewarded.RewardedAd;

import top.dramerel.app.R;
import top.dramerel.app.ads.admob.AdmobRewardedAds;
import top.dramerel.app.dialogs.ProcessDialog;
import top.dramerel.app.interfaces.ChangeFragmentListener;

/**
 * Boosts the connection through the rewarded ad of "boost_speed_ads". IS_SPEED_UP is set once the
 * reward is earned.
 */
public class SpeedUpFragment extends Fragment {

    public static final String FRAGMENT_NAME = "SpeedUpFragment";

    /**
     * Static, so it lasts for the life of the process and is shared by every instance. Nothing
     * here resets it.
     */
    public static boolean IS_SPEED_UP = false;

    // fragment variables
    private View SpeedUpFragmentView;

    // other variables
    private ChangeFragmentListener changeFragmentListener;
    /**
     * One dialog is created per view and reused on every tap.
     */
    private ProcessDialog processDialog;
    private TextView tvStatus;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SpeedUpFragmentView = inflater.inflate(R.layout.fragment_speed_up, container, false);

        initVariables();

        return SpeedUpFragmentView;
    }

    private void initVariables() {
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        SpeedUpFragmentView.findViewById(R.id.arrow_back).setOnClickListener(v -> {
            changeFragmentListener.backFragment();
        });

        tvStatus = SpeedUpFragmentView.findViewById(R.id.fsu_tv_status);
        // Only the boosted text is set here. Otherwise the layout's own text stays.
        if (IS_SPEED_UP)
            tvStatus.setText("Speed is on top!");

        processDialog = new ProcessDialog(requireActivity());

        SpeedUpFragmentView.findViewById(R.id.fsu_btn_boost).setOnClickListener(v -> {
            // The dialog stays up until the rewarded ad reports its load result.
            processDialog.show();
            // A new wrapper is created on each tap. With useTimeout false, the dialog waits for
            // the SDK's own success or failure. A missing place or disabled AdMob answers at once
            // with status false.
            new AdmobRewardedAds(requireContext(), requireActivity(), "boost_speed_ads", false, new AdmobRewardedAds.RewardedAdListener() {
                @Override
                public void onRewardedAdLoaded(boolean status, RewardedAd rewardedAd) {
                    if (!status) {
                        Toast.makeText(requireContext(), "Can`t boost up!", Toast.LENGTH_LONG).show();
                    }
                    // The dialog is dismissed on both results. On success the wrapper shows the ad
                    // right after this call returns.
                    processDialog.dismiss();
                }

                @Override
                public void onRewardEarned() {
                    // Set when the reward is granted, before the ad closes, so the flag stays set
                    // whatever the close reports.
                    IS_SPEED_UP = true;
                }

                @Override
                public void onRewardedAdShowDone(boolean showStatus) {
                    // showStatus is false when the ad closed before the reward or failed to show.
                    if (!showStatus) {
                        Toast.makeText(requireContext(), "you should see full of reward ads.", Toast.LENGTH_LONG).show();
                    } else {
                        tvStatus.setText("Speed is on top!");
                        Toast.makeText(requireContext(), "Speed is on top!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
    }

}
