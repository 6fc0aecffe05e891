/*
 * Shows the state of the VPN connection (IP, location, state text, traffic counters and a running
 * duration) and offers a boost button that loads a rewarded ad. Everything is wired in
 * initVariables from static state in HomeFragment, ServersUtils, AppConfigs and SpeedUpFragment.
 * Counters arrive by one of two paths, chosen by AppConfigs.DEFAULT_PROTOCOL. For V2ray, a stats
 * listener supplies the duration and traffic. For OpenVPN, a local "connectionState" broadcast,
 * registered only between onResume and onPause, supplies traffic, and a 500 ms main-looper loop
 * reads OpenVPNService.SERVICE_DURATION. Both traffic paths end in updateConnectionStatus.
 */
package top.dramerel.app.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.rewarded.RewardedAd;

import de.blinkt.openvpn.core.OpenVPNService;

import top.dramerel.app.R;
import top.dramerel.app.ads.admob.AdmobNativeAds;
import top.dramerel.app.ads.admob.AdmobRewardedAds;
import top.dramerel.app.dialogs.ProcessDialog;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.network.NetworkUtils;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.ServersUtils;
import top.dramerel.lib.v2ray.V2rayController;

public class ConnectionFragment extends Fragment {

    public static final String FRAGMENT_NAME = "ConnectionFragment";

    // fragment variables
    private View ConnectionFragmentView;

    // other variables
    private ChangeFragmentListener changeFragmentListener;
    private ProcessDialog processDialog;

    // counters views
    private TextView tvDownload, tvUpload, tvConnectionDuration , tvIP , tvLocation , tvState , tvConnectionState;
    private Button btnBoost;
    /**
     * Bound to the main looper so the polling runnable can write views directly; its pending
     * callbacks are all removed in onDestroy.
     */
    private final Handler durationHandler = new Handler(Looper.getMainLooper());
    // native ads
    private AdmobNativeAds connectionNativeAds;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ConnectionFragmentView = inflater.inflate(R.layout.fragment_connection, container, false);

        // Must run after inflation, because every view lookup goes through ConnectionFragmentView.
        initVariables();

        return ConnectionFragmentView;
    }

    private void initVariables() {
        // The host activity must implement ChangeFragmentListener, or this cast throws
        // ClassCastException.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        // back to previous fragment
        ConnectionFragmentView.findViewById(R.id.arrow_back).setOnClickListener(v -> {
            changeFragmentListener.backFragment();
        });

        // references to views
        tvDownload = ConnectionFragmentView.findViewById(R.id.fc_tv_download);
        tvUpload = ConnectionFragmentView.findViewById(R.id.fc_tv_upload);
        tvConnectionDuration = ConnectionFragmentView.findViewById(R.id.fc_tv_connection_timer);
        tvIP = ConnectionFragmentView.findViewById(R.id.fc_tv_ip);
        tvLocation = ConnectionFragmentView.findViewById(R.id.fc_tv_location);
        tvState = ConnectionFragmentView.findViewById(R.id.fc_tv_state);
        tvConnectionState = ConnectionFragmentView.findViewById(R.id.fc_tv_connection_status);
        btnBoost = ConnectionFragmentView.findViewById(R.id.fc_btn_boost);

        // ads
        if (HomeFragment.VPN_CONNECTION_STATE == HomeFragment.VPN_CONNECTED) {
            connectionNativeAds = new AdmobNativeAds(requireActivity(),
                    requireContext(), "connection_native_ads", false,
                    (status, unifiedNativeAd) -> {
                        if (status)
                            connectionNativeAds.populateUnifiedNativeAdView(unifiedNativeAd,
                                    ConnectionFragmentView.findViewById(R.id.fc_native_ads_holder));
                    });
        }

        processDialog=new ProcessDialog(requireActivity());//create process dialog

        // Each tap shows the dialog and starts a new rewarded ad load; the dialog is closed in
        // onRewardedAdLoaded whatever the load status.
        btnBoost.setOnClickListener(v -> {
            processDialog.show();
            new AdmobRewardedAds(requireContext(), requireActivity(), "boost_speed_ads", false, new AdmobRewardedAds.RewardedAdListener() {
                @Override
                public void onRewardedAdLoaded(boolean status, RewardedAd rewardedAd) {
                    if(!status){
                        Toast.makeText(requireContext(),"Can`t boost up!",Toast.LENGTH_LONG).show();
                    }
                    processDialog.dismiss();

                }

                @Override
                public void onRewardEarned() {

                }

                @Override
                public void onRewardedAdShowDone(boolean showStatus) {
                    // The final toast is picked only by showStatus: false gives the "see full ads"
                    // message, true gives the success message.
                    if(!showStatus) {
                        Toast.makeText(requireContext(),"you should see full of reward ads.",Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(requireContext(),"Speed is on top!",Toast.LENGTH_LONG).show();
                    }
            }
        });
        });
        // show connection info depending on the vpn state
        if (HomeFragment.VPN_CONNECTION_STATE == HomeFragment.VPN_CONNECTED) {
            // The pulsing boost button appears only when not already sped up; otherwise it keeps
            // the visibility the layout gives it.
            if(!SpeedUpFragment.IS_SPEED_UP){
                setPulseToBoostButton();
            }
            // getString throws when a key is missing, and a null SELECTED_SERVER throws too. If
            // the IP is set and the location lookup then fails, the IP text stays and the location
            // is left unchanged.
            try{
                tvIP.setText("IP : "+ServersUtils.SELECTED_SERVER.getString("vpn_server_ip"));
                tvLocation.setText("Location : "+ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            }catch (Exception e){
                tvIP.setText("IP : CAN`T DETECT YOUR IP");
            }
            tvState.setText("Connection State : Stable");
            tvConnectionState.setText("YOU ARE CONNECTED!");
            tvConnectionState.setTextColor(getResources().getColor(R.color.green));
        } else {
            // Boost makes no sense without a connection, so the button is removed from layout.
            btnBoost.setVisibility(View.GONE);
            tvState.setText("Connection State : Not Connected");
            tvConnectionState.setText("CONNECTION NOT SECURE.");
            tvConnectionState.setTextColor(getResources().getColor(R.color.crimson));
            // A country code shorter than 2 characters counts as not yet known and triggers a
            // network lookup; otherwise the cached AppConfigs values are shown directly.
            if (AppConfigs.USER_COUNTRY.length() < 2)
            NetworkUtils.setUserCountry(requireActivity(), status -> {
               try {
                   if(status) {
                       tvIP.setText("IP : "+AppConfigs.USER_IP);
                       tvLocation.setText("Location : "+AppConfigs.USER_COUNTRY);
                   }else{
                       tvIP.setText("IP : CAN`T DETECT YOUR IP");
                       tvLocation.setText("Location : UNKNOWN");
                   }
               }catch (Exception e){
                   tvIP.setText("IP : CAN`T DETECT YOUR IP");
               }

            });else {
                tvIP.setText("IP : "+AppConfigs.USER_IP);
                tvLocation.setText("Location : "+AppConfigs.USER_COUNTRY);
            }
        }

        // Register status Listener
        V2rayController.registerV2rayStatsListener((connectionState, duration, downloadSpeed, uploadSpeed, downloadTraffic, uploadTraffic) -> {
            // The listener is registered on every view creation and writes only when V2ray is the
            // active protocol; any exception, such as a detached view, is swallowed.
            try {
                if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT) {
                    tvConnectionDuration.setText(duration);
                    // Each counter is shown as total traffic followed by speed, joined by " | ".
                    updateConnectionStatus(downloadTraffic + " | " + downloadSpeed, uploadTraffic + " | " + uploadSpeed);
                }
            } catch (Exception ignore) { }
        });
        // Starts the self-rescheduling duration loop once per view creation.
        getOpenVpnServiceDuration();


    }

    /**
     * Each ofFloat call has a single value, so the animator runs from the button's current scale
     * to 1.1 in 310 ms and back, giving a 620 ms pulse that repeats until the view goes away.
     */
    private void setPulseToBoostButton() {
        btnBoost.setVisibility(View.VISIBLE);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(btnBoost, scaleX, scaleY);
        animator.setDuration(310);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.start();
    }

    // refresh the openvpn connection duration every 500 ms
    private void getOpenVpnServiceDuration() {
        // The handler is bound to the main looper, so the runnable may touch views. It reschedules
        // itself every 500 ms whatever the state, until onDestroy, and writes the duration only while
        // connected with OpenVPN.
        durationHandler.postDelayed(() -> {
            if (HomeFragment.VPN_CONNECTION_STATE == HomeFragment.VPN_CONNECTED) {
                if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT)
                    tvConnectionDuration.setText(OpenVPNService.SERVICE_DURATION);
            }
            // Reposting from inside the runnable keeps the loop alive; only
            // removeCallbacksAndMessages in onDestroy ends it.
            getOpenVpnServiceDuration();
        }, 500);
    }

    // update the connection status in textviews
    private void updateConnectionStatus(String download, String upload) {
        // Anything of 2 characters or fewer shows "unknown". For example, a missing broadcast
        // extra becomes " " (length 1), giving "unknown", while a V2ray value always contains " |
        // " and so always has at least 3 characters.
        if (download.length() > 2)
            tvDownload.setText(download);
        else tvDownload.setText("unknown");

        if (upload.length() > 2)
            tvUpload.setText(upload);
        else tvUpload.setText("unknown");
    }

    // register and unregister broadcast receiver
    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so broadcasts are handled
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Passing null clears every pending runnable and message on this handler, which stops the
        // duration loop.
        durationHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // OPEN VPN BroadCast Receiver
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String download = intent.getStringExtra("byteIn");
                String upload = intent.getStringExtra("byteOut");

                // A missing extra is replaced by a single space, which updateConnectionStatus
                // turns into "unknown".
                if (download == null) download = " ";
                if (upload == null) upload = " ";

                // The broadcast is ignored unless OpenVPN is the active protocol, so it cannot
                // overwrite V2ray counters.
                if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT) {
                    updateConnectionStatus(download, upload);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
