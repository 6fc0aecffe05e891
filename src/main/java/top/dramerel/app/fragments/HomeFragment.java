/*
 * Runs the home screen of a VPN client: the connect button and its animated ring, status text,
 * traffic counters, the selected-server header, the side menu, a grid of excluded apps and ad
 * placements. A tap goes through prepareConnection, which asks for VPN permission or posts a
 * connect timeout and then starts OpenVPN or V2Ray depending on AppConfigs.DEFAULT_PROTOCOL.
 * Progress comes back as OpenVPN state strings over a local broadcast, or as V2Ray numeric codes
 * through a stats listener; both are mapped by convertOpenVPNStates into setFragmentState.
 * setFragmentState updates the shared static state fields and the views, and reports each
 * transition through ApiJobHandler. Disconnecting runs through optional ads and a DisconnectDialog
 * before stopConnection.
 */
package top.dramerel.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.dramerel.app.R;
import top.dramerel.app.adapters.ApplicationsRvAdapter2;
import top.dramerel.app.ads.AdsServicesWrapper;
import top.dramerel.app.ads.admob.AdmobInterstitialAds;
import top.dramerel.app.ads.admob.AdmobNativeAds;
import top.dramerel.app.ads.custom.CustomBanner;
import top.dramerel.app.api.ApiJobHandler;
import top.dramerel.app.dialogs.DisconnectDialog;
import top.dramerel.app.dialogs.GoogleReviewDialog;
import top.dramerel.app.dialogs.ProcessDialog;
import top.dramerel.app.dialogs.UpdateDialog;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.interfaces.MyObj;
import top.dramerel.app.model.ApplicationsItemListModel;
import top.dramerel.app.network.NetworkUtils;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.BlockedAppsUtils;
import top.dramerel.app.utils.CryptoUtils;
import top.dramerel.app.utils.PreferencesUtils;
import top.dramerel.app.utils.ServersUtils;
import top.dramerel.lib.v2ray.V2rayController;

public class HomeFragment extends Fragment {

    /**
     * State codes kept in VPN_CONNECTION_STATE and LAST_VPN_CONNECTION_STATE; they are only
     * compared for equality, so the numbers themselves carry no meaning.
     */
    public static final int VPN_CONNECTED = 101;
    public static final int VPN_CONNECTING = 102;
    public static final int VPN_DISCONNECTED = 100;
    public static final String FRAGMENT_NAME = "HomeFragment";

    private RotateAnimation rotateAnimation;
    private ChangeFragmentListener changeFragmentListener;
    /**
     * Holds only the connect timeout posted by prepareConnection; stopConnection and the CONNECTED
     * state both clear it so the timeout cannot fire after the connection is settled.
     */
    private Handler connectionControllerHandler;
    /**
     * Bound to the main looper so the repeating duration runnable can write to views directly.
     */
    private final Handler durationHandler = new Handler(Looper.getMainLooper());
    private View HomeFragmentView, ExcludeAppsFragmentView;
    private ImageView ivConnection;
    private ImageView ivConnectingRing, ivServerFlag;
    private TextView tvServerName, tvDownload, tvUpload, tvConnectionToggle, tvConnectionDuration;
    private Button btn_ex_close, killonoff;
    /**
     * Static list of excluded package names shared with other code; setInstalledAppsList replaces
     * it with the stored exclusions and the grid adapter's clicks add to or remove from it.
     */
    public static  ArrayList<String> EXCLUDED_PACKAGES = new ArrayList<>();
    public static boolean premuim_server=false;
    /**
     * Static and shared, so a change made to it elsewhere triggers the listener set in
     * initVariables and rebuilds the excluded-apps grid.
     */
    public static MyObj myObj = new MyObj(1);
    private AdmobNativeAds homeNativeAd, disconnectNativeAd;
    private  ProcessDialog processDialog;
    private ApplicationsRvAdapter2 appsListRVAdapter;
    private  EditText searchBox;
    private LinearLayout videoview,btn_exclu,btn_exclu2;
    private ArrayList<ApplicationsItemListModel> InstalledAppsList = new ArrayList<>();
    private ArrayList<ApplicationsItemListModel> AllInstalledApps = new ArrayList<>();
    private ArrayList<ApplicationsItemListModel> ExcludedInstalledAppsList = new ArrayList<>();
    private TextView btnBoost;
    /**
     * Static, so the state survives view recreation and is readable by other classes;
     * LAST_VPN_CONNECTION_STATE lets setFragmentState act once per transition instead of once per
     * update.
     */
    public static int VPN_CONNECTION_STATE = VPN_DISCONNECTED, LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    /**
     * Starts at a value that none of the three handled codes match, so the first V2Ray connecting
     * report always gets through the change check in the stats listener.
     */
    public static int LAST_V2RAY_CONNECTION_STATE = 2331;
    boolean start_show=false;
    boolean ringshow=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        initVariables();
       // onCreateView already runs on the main thread, and Activity.runOnUiThread runs the task at
       // once in that case, so the grid is built before the view is returned.
       getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupapplist();
            }
        });

        return HomeFragmentView;
    }

    private void initVariables() {

        // The host activity must implement ChangeFragmentListener; otherwise this cast throws and
        // the view is never built.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        myObj.setVariableChangeListener(new MyObj.VariableChangeListener() {
            @Override
            public void onVariableChanged(Object... newValue) {

                setupapplist();
            }
        });
        // The no-argument Handler uses the current thread's looper, which here is the main one
        // because initVariables runs from onCreateView.
        connectionControllerHandler = new Handler();

        initLeftNavigationMenuViews();

        ivConnectingRing = HomeFragmentView.findViewById(R.id.fh_iv_connecting_ring);
        ivConnection = HomeFragmentView.findViewById(R.id.fh_iv_connection);
        tvUpload = HomeFragmentView.findViewById(R.id.send);
        tvDownload = HomeFragmentView.findViewById(R.id.recive);
        tvConnectionToggle = HomeFragmentView.findViewById(R.id.tv_connection_toggle);
        tvConnectionDuration = HomeFragmentView.findViewById(R.id.fh_tv_connection_duration);
        tvServerName = HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        Switch killSwitch = HomeFragmentView.findViewById(R.id.switche);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);
        videoview=HomeFragmentView.findViewById(R.id.videoview);
        killonoff=HomeFragmentView.findViewById(R.id.killonoff);
        // The in-app kill switch only stores a preference; this button shows steps and opens the
        // system VPN settings, where always-on and blocking are actually turned on.
        killonoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),com.airbnb.lottie.R.style.Base_Theme_AppCompat_Light_Dialog);
                builder.setTitle("Follow the instruction to block\nunprotected traffic");
                builder.setMessage("1. Open Android settings by clicking the button\nbellow.\n" +
                        "2. Choose T VPN  settings.\n" +
                        "3 Enable both 'Always-on VPN' and 'Block connection\nwithout VPN'.");

                builder.setNegativeButton("open android settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent("android.settings.VPN_SETTINGS"));
                    }
                });
                builder.show();
            }
        });
        // The flag is stored as the string "true" or "false"; any other stored value shows the
        // switch unchecked.
        if (PreferencesUtils.getStringSinglePrefs("KillSwitch", "false").equals("true")) {
            killSwitch.setChecked(true);
        } else {
            killSwitch.setChecked(false);
        }


        // A click listener rather than a checked-change listener, so the setChecked calls above do
        // not write the preference back on startup.
        killSwitch.setOnClickListener(view -> {
            if (killSwitch.isChecked()) {

                PreferencesUtils.setStringSinglePref("KillSwitch", "true");
            }
            else {
                PreferencesUtils.setStringSinglePref("KillSwitch", "false");

            }
        });


        HomeFragmentView.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other navigation buttons, this one passes the parent fragment as the
                // source.
                changeFragmentListener.changeFragment(getParentFragment(), new SettingsFragment(), "SettingsFragment", false);

            }
        });

        btn_exclu=HomeFragmentView.findViewById(R.id.ex_img);



        // Two entry points to the same screen; setupapplist shows one or the other depending on
        // whether any excluded apps were found.
        btn_exclu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                changeFragmentListener.changeFragment(getParentFragment(), new ExcludeAppsFragment(), "ExcludeAppsFragment", false);

            }
        });

        btn_exclu2=HomeFragmentView.findViewById(R.id.ex_show);



        btn_exclu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                changeFragmentListener.changeFragment(getParentFragment(), new ExcludeAppsFragment(), "ExcludeAppsFragment", false);

            }
        });

        btnBoost = HomeFragmentView.findViewById(R.id.fn_tv_boost_speed);

        // Spins the connecting ring counter-clockwise around its own center, one turn of almost
        // 360 degrees every two seconds at constant speed, repeating until cancelled.
        rotateAnimation = new RotateAnimation(0f, -358f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Connected leads to the optional pre-disconnect ad flow, connecting asks for confirmation
        // before stopping, and any other state starts a new connection.
        ivConnection.setOnClickListener(view -> {
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                changeVideoDisconnecting(true);

            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), this::stopConnection);
            } else {
                prepareConnection();
            }
        });

        HomeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(view -> {

            // Only a connected user sees an interstitial before the servers list; otherwise the
            // list opens straight away.
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                processDialog.show();

                // Both callbacks dismiss the progress dialog and open the servers list, so the
                // list opens whether the ad fails to load or has been shown and closed.
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isLoaded, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        if (isLoaded)
                            interstitialAd.show(requireActivity());
                        else
                            changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }
                });

            } else {
                changeFragmentListener.changeFragment(this, new ServersFragment(), "ServersFragment", false);
            }
        });

        HomeFragmentView.findViewById(R.id.fn_tv_boost_speed).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new SpeedUpFragment(), "SpeedUpFragment", false));

        updateServerInfo();

        // After a server change the header is refreshed and any active or pending connection is
        // stopped, so the user has to connect again to use the new server.
        ServersFragment.setChangeServerListener(() -> {

            updateServerInfo();
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
            }
        });

        // Created after the click listener above that shows it; that is fine because the listener
        // only runs on a later click.
        processDialog = new ProcessDialog(requireActivity());
        // On a loaded ad the placeholder view in the activity is hidden and the ad is filled into
        // the home holder.
        homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (isLoaded, nativeAd) -> {

            if (isLoaded) {
                getActivity().findViewById(R.id.nativeafterload).setVisibility(View.GONE);
                homeNativeAd.populateUnifiedNativeAdView(nativeAd, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));

            }
        });

        new CustomBanner(requireActivity(), HomeFragmentView.findViewById(R.id.fh_custom_banner_ads));

        new GoogleReviewDialog(requireContext(), requireActivity());

        // Starts the self-reposting duration refresh that onDestroy stops.
        getOpenVpnServiceDuration();
        V2rayController.registerV2rayStatsListener((connectionState, duration, downloadSpeed, uploadSpeed, downloadTraffic, uploadTraffic) -> {
            try {
                // The listener stays registered for both protocols but ignores every report unless
                // V2Ray is the active protocol.
                if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT) {

                    // 3813 = connected, 4309 = connecting, 4329 = disabled
                    switch (connectionState) {
                        case 3813:
                            convertOpenVPNStates("CONNECTED");
                            break;
                        case 4309:
                            // Connecting is reported only on the first tick of that state, so
                            // repeated connecting ticks do not keep resetting the status text.
                            if (LAST_V2RAY_CONNECTION_STATE != connectionState)
                                convertOpenVPNStates("WAIT");
                            break;
                        case 4329:
                            convertOpenVPNStates("DISCONNECTED");
                            break;
                        default:
                            // Any code other than the three handled ones is shown as still
                            // connecting.
                            convertOpenVPNStates("NONETWORK");
                            break;
                    }

                    LAST_V2RAY_CONNECTION_STATE = connectionState;
                    tvConnectionDuration.setText(duration);
                    // Each counter is shown as total traffic followed by current speed, joined by
                    // " | ".
                    updateConnectionStatus(downloadTraffic + " | " + downloadSpeed, uploadTraffic + " | " + uploadSpeed);
                }
            } catch (Exception ex) {
                Log.e("V2rayCallback", ex.toString());
            }
        });
    }

    /**
     * The boost button shows only while connected and while SpeedUpFragment.IS_SPEED_UP is false;
     * every other case hides it.
     */
    private void setBoostOrLocationBtn() {
        if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
            if (!SpeedUpFragment.IS_SPEED_UP) {
                btnBoost.setVisibility(View.VISIBLE);
            }
                else btnBoost.setVisibility(View.GONE);

        } else {

            btnBoost.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the OpenVPN duration text every 500 ms by reposting itself, until onDestroy. V2Ray
     * duration arrives through its stats listener instead.
     */
    private void getOpenVpnServiceDuration() {
        durationHandler.postDelayed(() -> {

            if (VPN_CONNECTION_STATE == VPN_CONNECTED && AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT)
                tvConnectionDuration.setText(OpenVPNService.SERVICE_DURATION);
            getOpenVpnServiceDuration();

        }, 500);
    }

    private void initLeftNavigationMenuViews() {

        HomeFragmentView.findViewById(R.id.cnl_ll_share).setOnClickListener(view -> {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Shares the app name from resources with UpdateDialog.UPDATE_LINK as plain text;
                // a failure to start the chooser ends in an error toast.
                intent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                intent.setType("text/plain");
                startActivity(intent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        HomeFragmentView.findViewById(R.id.cnl_ll_rate_us).setOnClickListener(view -> {

            try {
                // The market: scheme needs a store app to handle it; with none installed
                // startActivity throws and the catch shows the toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tvpn.tgroup.app")));
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // getString throws when APP_DATA has no privacy_policies_url entry, which lands in
                // the same error toast.
                intent.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(intent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        HomeFragmentView.findViewById(R.id.cnl_ll_about_us).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new AboutUsFragment(), "AboutUsFragment", false));

        HomeFragmentView.findViewById(R.id.cnl_ll_setting).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new SettingsFragment(), "SettingsFragment", false));
        HomeFragmentView.findViewById(R.id.cnl_ll_exclude_apps).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new ExcludeAppsFragment(), "ExcludeAppsFragment", false));
        HomeFragmentView.findViewById(R.id.cnl_ll_contact_us).setOnClickListener(view -> changeFragmentListener.changeFragment(this, new ContactUsFragment(), "ContactUsFragment", false));
    }
    /**
     * Declared as a field initializer because registerForActivityResult has to be called before
     * the fragment is started.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),

            result -> {

                // Granting permission does not resume the connect. The user has to tap again, and
                // prepareConnection then finds no prompt is needed.
                // prepareConnection already set the UI to WAIT before asking, so either answer has
                // to reset it.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
                }
                convertOpenVPNStates("DISCONNECTED");
            });
    /**
     * Stops any current attempt, checks the network, sets WAIT, then either asks for VPN
     * permission or arms a timeout and starts the tunnel; every exception is swallowed, leaving
     * the UI as it was.
     */
    private void prepareConnection() {
        try {

        // Stopping first also clears any earlier timeout, so at most one timeout is pending when a
        // new one is posted below.
        if (VPN_CONNECTION_STATE == VPN_CONNECTED || VPN_CONNECTION_STATE == VPN_CONNECTING) {
            stopConnection();
        }
        if (NetworkUtils.isNetworkConnected(requireContext())) {
            convertOpenVPNStates("WAIT");
            // VpnService.prepare returns null when this app already holds VPN permission, and an
            // Intent for the system consent dialog otherwise.
            Intent vpnIntent = VpnService.prepare(requireContext());
            if (vpnIntent != null) {
                activityResultLauncher.launch(vpnIntent);
            }
            else{

                // If the state is not CONNECTED after ServersUtils.TRY_TO_CONNECT_TIMEOUT
                // milliseconds, the attempt is treated as failed; reaching CONNECTED first removes
                // this callback.
                connectionControllerHandler.postDelayed(() -> {

                    if (VPN_CONNECTION_STATE != VPN_CONNECTED) {
                        String serverHost = "UNKNOWN", serverName = "UNKNOWN";
                        int duration = 0;
                        try {
                            serverHost = ServersUtils.SELECTED_SERVER.getString("vpn_server_ip");
                            serverName = ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title");

                            if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT)
                                duration = V2rayController.getConnectionSeconds();

                            if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT)
                                duration = OpenVPNService.SERVICE_SECONDS_DURATION;
                        } catch (Exception e) {
                        }

                        // Reports the failed attempt as a SERVER_TIMEOUT change with the server
                        // details and seconds elapsed; a failed lookup leaves "UNKNOWN" and 0.
                        ApiJobHandler.setConnectionStatus(requireActivity(), "change", serverHost, serverName, String.valueOf(duration), "SERVER_TIMEOUT", false);

                        if (ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                            try {
                                // Builds a new ServersUtils, then reads the selected server back
                                // into the header before retrying.
                                new ServersUtils();
                                updateServerInfo();
                                ringshow=true;
                                processDialog.show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        processDialog.dismiss();
                                    }
                                }, 4000);
                                Toast.makeText(requireContext(), "Can`t Connect To This Server. Changing server...", Toast.LENGTH_LONG).show();
                                // The retry finds the state still CONNECTING, so it stops the old
                                // attempt and clears this timeout before posting a fresh one;
                                // auto-selection can therefore repeat once per timeout period.
                                prepareConnection();
                            }  catch (Exception e) {
                                // Any failure while switching servers falls back to stopping and
                                // asking the user to pick another server.
                                stopConnection();
                                Toast.makeText(requireContext(), "Can`t Connect To This Server. Please use another server.", Toast.LENGTH_LONG).show();

                            }
                        } else {
                            stopConnection();
                            Toast.makeText(requireContext(), "Can`t Connect To This Server. Please use another server.", Toast.LENGTH_LONG).show();

                        }
                    }
                }, ServersUtils.TRY_TO_CONNECT_TIMEOUT);
                 // Runs right after the timeout is posted, so the timer counts from the start of
                 // this attempt.
                 startConnection();
            }
        } else
            Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
        }
    }
    /**
     * With true, and only when a main_after_connect token exists, starts the after-connect ads and
     * covers the main view with a loading view; false restores the main view.
     */
    private void changeVideoConnecting(boolean ready) {
        try {
            if (ready) {
                if (AdsServicesWrapper.getToken("main_after_connect", false) != null) {
                    loadAfterConnectAds();
                    HomeFragmentView.findViewById(R.id.mainview).setVisibility(View.GONE);
                    TextView txtload = HomeFragmentView.findViewById(R.id.txtloading);
                    txtload.setTextColor(Color.parseColor("#3F51B5"));
                    txtload.setText("Testing server connection");
                    HomeFragmentView.findViewById(R.id.videoview).setVisibility(View.VISIBLE);
                }
            } else {

                HomeFragmentView.findViewById(R.id.mainview).setVisibility(View.VISIBLE);
                HomeFragmentView.findViewById(R.id.videoview).setVisibility(View.GONE);

            }
        }catch (Exception e){

        }
    }
    /**
     * Same overlay swap as changeVideoConnecting, but for the before-disconnect ad; the
     * confirmation dialog then opens from loadBeforeDisconnectAds once the ad is settled.
     */
    private void changeVideoDisconnecting(boolean ready) {
        if (ready) {
            if (AdsServicesWrapper.getToken("main_before_disconnect", false) != null) {
                loadBeforeDisconnectAds();

                HomeFragmentView.findViewById(R.id.mainview).setVisibility(View.GONE);
                HomeFragmentView.findViewById(R.id.videoview).setVisibility(View.VISIBLE);

                TextView txtload = HomeFragmentView.findViewById(R.id.txtloading);
                txtload.setTextColor(Color.parseColor("#F44336"));
                txtload.setText("Disconnecting server");

            } else {
                // Without a before-disconnect ad the dialog opens at once.
                new DisconnectDialog(requireActivity(), this::stopConnection);
            }


        } else {
            HomeFragmentView.findViewById(R.id.mainview).setVisibility(View.VISIBLE);
            HomeFragmentView.findViewById(R.id.videoview).setVisibility(View.GONE);

        }
    }
    /**
     * Picks the stop routine for the active protocol; an unknown protocol just resets the UI to
     * disconnected and shows a toast.
     */
    private void stopConnection() {
        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT) {
            stopOpenVPN();
        } else if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT) {
            stopV2rayVPN();
        } else {
            convertOpenVPNStates("DISCONNECTED");

            Toast.makeText(requireContext(),"Can`t detect protocol",Toast.LENGTH_SHORT).show();

        }
        // Runs for every protocol so a pending connect timeout cannot retry after the user or a
        // server change has stopped the connection.
        connectionControllerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Dispatches to the start routine for the active protocol; both routines set WAIT themselves
     * once the start call returns.
     */
    private void startConnection() {

        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT) {

            startOpenVPN();
        } else if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT) {
            startV2rayVPN();

        } else {
            convertOpenVPNStates("DISCONNECTED");
            Toast.makeText(requireContext(),"Can`t detect protocol",Toast.LENGTH_SHORT).show();

        }
    }

    private void stopV2rayVPN() {
        // Stops V2Ray with the application context, then shows the disconnected state at once
        // instead of waiting for the stats listener.
        V2rayController.StopV2ray(requireContext().getApplicationContext());
        convertOpenVPNStates("DISCONNECTED");
    }

    private void startV2rayVPN() {
        try {

        // Builds the package list passed to the tunnel from three sources: locally stored blocked
        // apps, the remote blocked list and the user's exclusions.
        SharedPreferences pref = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
        ArrayList<String> selectedList = new ArrayList<>();

        try {

            Map<String, ?> prefsMap = pref.getAll();

            // Stored entries are keyed by their index, so a map of three entries reads keys "0",
            // "1" and "2"; if an index key is absent, String.valueOf adds the text "null" for it.
            for (int i = 0; i < prefsMap.size(); i++)
                selectedList.add(String.valueOf(prefsMap.get(String.valueOf(i))));

            selectedList.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);

            selectedList.addAll(ExcludeAppsFragment.getExcludedAppPackages(requireContext()));

        } catch (Exception e) {
            // A failure here is only logged, and the connection still starts with whatever entries
            // were gathered before it.
            Log.e("Blocked_Apps_Exception", e.toString());
        }

        // The server config is stored Base64-encoded in the selected server's record; a missing
        // key throws and the outer catch skips starting, leaving the pending timeout to end the
        // attempt.
        String tmpServerStr = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));


        V2rayController.StartV2ray(requireContext().getApplicationContext(), tmpServerStr, selectedList);
        convertOpenVPNStates("WAIT");
            }catch (Exception e){

        }
    }

    private void startOpenVPN() {
        try {
            // Gathers the same package list as startV2rayVPN, by the same rules.
            SharedPreferences pref = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> selectedList = new ArrayList<>();

            try {

                Map<String, ?> prefsMap = pref.getAll();

                for (int i = 0; i < prefsMap.size(); i++)
                    selectedList.add(String.valueOf(prefsMap.get(String.valueOf(i))));

                selectedList.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);

                selectedList.addAll(ExcludeAppsFragment.getExcludedAppPackages(requireContext()));

            } catch (Exception e) {
                Log.e("Blocked_Apps_Exception", e.toString());
            }

            String tmpServerStr = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));

            // OpenVPN also receives the server title and the config username and password from the
            // selected server record.
            OpenVpnApi.startVpn(requireContext(), tmpServerStr, ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), ServersUtils.SELECTED_SERVER.getString("vpn_server_config_username"), ServersUtils.SELECTED_SERVER.getString("vpn_server_config_password"), selectedList);

            convertOpenVPNStates("WAIT");
        } catch (Exception e) {

        }
    }

    /**
     * The UI is set to disconnected before the thread is stopped, then re-synced with whatever
     * status the service reports afterwards.
     */
    private void stopOpenVPN() {
        try {
            convertOpenVPNStates("DISCONNECTED");
            OpenVPNThread.stop();
            convertOpenVPNStates(OpenVPNService.getStatus());
        } catch (Exception e) {

        }
    }

    /**
     * Shows the selected server's title in the header; a missing field leaves the previous text in
     * place.
     */
    private void updateServerInfo() {

        try {

            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));

            // Every server shows the app launcher icon instead of a per-server flag.
            ivServerFlag.setImageResource(R.mipmap.ic_launcher);


        } catch (Exception e) {

        }
    }





    /**
     * Maps OpenVPN-style state strings, also used for translated V2Ray codes, to a state code and
     * status text.
     */
    private void convertOpenVPNStates(String status) {

        // Null and very short strings are ignored, so a broadcast without a state extra leaves the
        // UI as it is.
        if (status != null && status.length() > 2) {

            switch (status) {
                case "CONNECTED":
                    setFragmentState(VPN_CONNECTED, "Connected");
                    // Reaching CONNECTED cancels the connect timeout from prepareConnection.
                    connectionControllerHandler.removeCallbacksAndMessages(null);
                    break;
                case "DISCONNECTED":
                    if(start_show) {
                        start_show=false;

                    }
                    setFragmentState(VPN_DISCONNECTED, "Not Connected");
                    // Runs after the UI update; it is called for every disconnect, whichever
                    // protocol is active.
                    OpenVPNService.setDefaultStatus();
                    break;
                case "AUTH":
                    setFragmentState(VPN_CONNECTING, "Authenticating...");
                    break;
                case "RECONNECTING":
                    setFragmentState(VPN_CONNECTING, "Reconnecting...");
                    break;
                case "WAIT":
                    setFragmentState(VPN_CONNECTING, "Waiting Server...");
                    break;
                case "CHANGE":
                    setFragmentState(VPN_CONNECTING, "Changing server...");
                    break;
                case "NONETWORK":
                    setFragmentState(VPN_CONNECTING, "Connecting...");
                    break;
                default:
                    // other states leave the UI unchanged
                    break;
            }
        }
    }

    /**
     * Stores the new state, updates status text and colors, and sends connect or disconnect
     * reports only when the state actually changes.
     */
    private void setFragmentState(int state, String status) {

        tvConnectionToggle.setText(status);

        // Runs before VPN_CONNECTION_STATE is reassigned below, so the boost button is decided
        // from the state in force before this call.
        setBoostOrLocationBtn();

        // The assignment stores the new state and its value picks the case.
        switch (VPN_CONNECTION_STATE = state) {
            case VPN_CONNECTED:

                // Two CONNECTED updates in a row send one "connect" report and start the
                // after-connect ads once; only the view changes below repeat.
                if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {

                    LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                    // Starts the after-connect ad flow and, when an ad token exists, shows the
                    // loading overlay until the interstitial is settled.
                    changeVideoConnecting(true);
                    String serverHost = "UNKNOWN", serverName = "UNKNOWN";
                    int duration = 0;

                    try {
                        serverHost = ServersUtils.SELECTED_SERVER.getString("vpn_server_ip");
                        serverName = ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title");

                        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT)
                            duration = V2rayController.getConnectionSeconds();

                        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT)
                            duration = OpenVPNService.SERVICE_SECONDS_DURATION;
                    } catch (Exception e) {
                    }

                    ApiJobHandler.setConnectionStatus(requireActivity(), "connect", serverHost, serverName, String.valueOf(duration), "NO_PROBLEM", true);
                }

                if (rotateAnimation != null) {
                    rotateAnimation.cancel();
                    ivConnectingRing.clearAnimation();
                }

                ivConnection.setImageResource(R.drawable.btn_connected);
                ivConnectingRing.setVisibility(View.GONE);
                HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.VISIBLE);
                tvConnectionDuration.setVisibility(View.VISIBLE);
                tvConnectionToggle.setTextColor(getResources().getColor(R.color.green));
                break;
            case VPN_CONNECTING:

                if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {

                    LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;

                }

                // The ring being hidden marks entry into the connecting look, so repeated WAIT,
                // AUTH or RECONNECTING updates do not restart the animation.
                if (ivConnectingRing.getVisibility() != View.VISIBLE) {

                    ivConnectingRing.startAnimation(rotateAnimation);
                    ivConnection.setImageResource(R.drawable.btn_connect);
                    ivConnectingRing.setVisibility(View.VISIBLE);
                    HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.GONE);
                    tvConnectionDuration.setVisibility(View.GONE);
                    tvConnectionToggle.setTextColor(getResources().getColor(R.color.white));

                }
                break;
            case VPN_DISCONNECTED:

                // Sends the "disconnect" report once per transition, with the same server details
                // and duration lookup as the connect branch.
                if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {

                    LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;

                    String serverHost = "UNKNOWN", serverName = "UNKNOWN";
                    int duration = 0;

                    try {
                        serverHost = ServersUtils.SELECTED_SERVER.getString("vpn_server_ip");
                        serverName = ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title");

                        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT)
                            duration = V2rayController.getConnectionSeconds();

                        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT)
                            duration = OpenVPNService.SERVICE_SECONDS_DURATION;
                    } catch (Exception e) {
                    }

                    ApiJobHandler.setConnectionStatus(requireActivity(), "disconnect", serverHost, serverName, String.valueOf(duration), "NO_PROBLEM", true);
                }

                if (rotateAnimation != null) {
                    rotateAnimation.cancel();
                    ivConnectingRing.clearAnimation();
                }

                ivConnection.setImageResource(R.drawable.btn_connect);
                ivConnectingRing.setVisibility(View.GONE);
                HomeFragmentView.findViewById(R.id.fh_ll_connection_status).setVisibility(View.GONE);
                tvConnectionDuration.setVisibility(View.GONE);
                tvConnectionToggle.setTextColor(getResources().getColor(R.color.mygray));

                break;
        }
    }
    /**
     * Rebuilds all three app lists from installed packages; only the excluded ones end up in
     * AllInstalledApps, which is what the home grid shows.
     */
    private void setInstalledAppsList() {
        try {


            InstalledAppsList = new ArrayList<>();
            AllInstalledApps = new ArrayList<>();
            ExcludedInstalledAppsList = new ArrayList<>();
            EXCLUDED_PACKAGES=new ArrayList<>();


            // Replaces the empty list made just above with the stored exclusions.
            EXCLUDED_PACKAGES = ExcludeAppsFragment.getExcludedAppPackages(requireContext());
            Log.e("ex",EXCLUDED_PACKAGES.toString());

            List<PackageInfo> installedPackages = requireContext().getPackageManager().getInstalledPackages(0);

            for (int i = 0; i < installedPackages.size(); i++) {
                PackageInfo p = installedPackages.get(i);
                String appName = p.applicationInfo.loadLabel(requireContext().getPackageManager()).toString();
                Drawable drawable = p.applicationInfo.loadIcon(requireContext().getPackageManager());
                String packageName = p.applicationInfo.packageName;


                // Skips one hard-coded package name so that app never appears in the lists.
                if (!"com.tvpn.tgroup.app".equals(p.applicationInfo.packageName)) {

                    // Remotely blocked apps are marked both excluded and blocked and go to
                    // InstalledAppsList, even when the user also excluded them.
                    if (BlockedAppsUtils.REMOTE_BLOCKED_APPS.contains(packageName)) {
                        InstalledAppsList.add(new ApplicationsItemListModel(appName, packageName, drawable, true, true));
                    } else if (EXCLUDED_PACKAGES != null) {
                        if (EXCLUDED_PACKAGES.contains(packageName)) {
                            ExcludedInstalledAppsList.add(new ApplicationsItemListModel(appName, packageName, drawable, true, false));
                        } else {
                            InstalledAppsList.add(new ApplicationsItemListModel(appName, packageName, drawable, false, false));

                        }
                    } else {
                        InstalledAppsList.add(new ApplicationsItemListModel(appName, packageName, drawable, false, false));
                    }
                }
            }

            // With three installed apps of which one is excluded, AllInstalledApps holds just that
            // one entry. An exception part way through leaves the lists partly filled.
            AllInstalledApps.addAll(ExcludedInstalledAppsList);


        } catch (Exception e) {

        }
    }


    /**
     * Rebuilds the grid from fresh package data; it runs at view creation and whenever myObj
     * reports a change.
     */
    private void setupapplist() {

        try {
            setInstalledAppsList();

            RecyclerView recyclerView = HomeFragmentView.findViewById(R.id.recy2);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            // An empty result shows the ex_img entry point and hides ex_show; any apps reverse
            // that.
            if(AllInstalledApps.size()<=0){
                HomeFragmentView.findViewById(R.id.ex_img).setVisibility(View.VISIBLE);
                HomeFragmentView.findViewById(R.id.ex_show).setVisibility(View.GONE);
            }
            else{
                HomeFragmentView.findViewById(R.id.ex_img).setVisibility(View.GONE);
                HomeFragmentView.findViewById(R.id.ex_show).setVisibility(View.VISIBLE);
            }
            // Clicks on blocked entries do nothing; otherwise the entry's excluded flag decides
            // whether its package is added to or removed from EXCLUDED_PACKAGES.
            appsListRVAdapter = new ApplicationsRvAdapter2(requireContext(), AllInstalledApps, (position, model) -> {

                if (!model.isBlocked()) {

                    if (model.isExcluded())
                        EXCLUDED_PACKAGES.add(model.getPackageName());
                    else {
                        EXCLUDED_PACKAGES.remove(model.getPackageName());


                    }
                }
            });


            // Replaces the linear layout manager set above, so the grid shows six apps per row.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 6));
            recyclerView.setAdapter(appsListRVAdapter);


        } catch (Exception e) {
        }
    }

        /**
         * Reloads the home native ad, fetches the disconnect-dialog native ad and shows the
         * after-connect interstitial if it loads.
         */
        private void loadAfterConnectAds() {
            homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (isLoaded, nativeAd) -> {

                if (isLoaded) {
                    getActivity().findViewById(R.id.nativeafterload).setVisibility(View.GONE);
                 homeNativeAd.populateUnifiedNativeAdView(nativeAd, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));

            }
        });

        // The result, loaded or not, is stored on DisconnectDialog so a later dialog can use it.
        disconnectNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "disconnect_dialog_native_ads", false, (isLoaded, disconnectNativeAds) -> {

            if (isLoaded) {
            getActivity().findViewById(R.id.nativeafterload).setVisibility(View.GONE);


            }

            DisconnectDialog.disconnectNativeAds = disconnectNativeAds;
        });
        // Both callbacks remove the loading overlay, so it goes away whether the ad fails to load
        // or has been shown and closed.
        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isLoaded, InterstitialAd interstitialAd) {
                try {
                    changeVideoConnecting(false);
                }catch (Exception e){

                }
                if (isLoaded)
                    interstitialAd.show(requireActivity());
            }

            @Override
            public void onInterstitialAdShowDone() {

                try{
                    changeVideoConnecting(false);
                }catch (Exception e){

                }

            }
        });
    }

    /**
     * Reloads the home native ad and shows the before-disconnect interstitial; the disconnect
     * confirmation always follows, either at once when no ad loads or after the shown ad is
     * dismissed.
     */
    private void loadBeforeDisconnectAds() {
        Log.e("dicon","wait");
        homeNativeAd = new AdmobNativeAds(requireActivity(), requireContext(), "home_native_ads", true, (isLoaded, nativeAd) -> {

            if (isLoaded) {
                getActivity().findViewById(R.id.nativeafterload).setVisibility(View.GONE);

            }
            homeNativeAd.populateUnifiedNativeAdView(nativeAd, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));

        });

        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isLoaded, InterstitialAd interstitialAd) {
                changeVideoDisconnecting(false);
                if (isLoaded)
                    interstitialAd.show(requireActivity());
                else {
                    new DisconnectDialog(requireActivity(), () -> stopConnection());
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
                changeVideoDisconnecting(false);
                new DisconnectDialog(requireActivity(), () -> stopConnection());
            }
        });

    }

    /**
     * Registered only between onResume and onPause, so state and byte counts update the views only
     * while the fragment is resumed.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                convertOpenVPNStates(intent.getStringExtra("state"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");

                // Missing counters become a single space, which updateConnectionStatus then shows
                // as "unknown".
                if (byteIn == null)
                    byteIn = " ";
                if (byteOut == null)
                    byteOut = " ";

                // Counters from this broadcast are ignored under V2Ray, whose stats listener sets
                // them instead.
                if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT)
                    updateConnectionStatus(byteIn, byteOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Text of two characters or fewer is treated as no data; for example " " shows "unknown".
     */
    private void updateConnectionStatus(String download, String upload) {

        if (download.length() > 2)
            tvDownload.setText(download);
        else
            tvDownload.setText("unknown");

        if (upload.length() > 2)
            tvUpload.setText(upload);
        else
            tvUpload.setText("unknown");
    }

    @Override
    public void onPause() {
        // Unregistered before pausing so the receiver does not touch views while the fragment is
        // off screen.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Broadcasts sent while paused were missed, so the current state is read back from the
        // active protocol right after registering.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));

        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.OPENVPN_CONNECT)
            convertOpenVPNStates(OpenVPNService.getStatus());
        if (AppConfigs.DEFAULT_PROTOCOL == AppConfigs.V2RAY_CONNECT) {
            try {
                // Only the three known codes change the UI here; any other code leaves the last
                // shown state.
                switch (V2rayController.getV2rayState()) {
                    case 3813:
                        convertOpenVPNStates("CONNECTED");
                        break;
                    case 4309:
                        convertOpenVPNStates("WAIT");
                        break;
                    case 4329:
                        convertOpenVPNStates("DISCONNECTED");
                        break;
                }
            } catch (Exception ex) {
            }
        }
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        // btnBoost stays null until initVariables has run; when the fragment is shown again, the
        // boost button picks up any change in SpeedUpFragment.IS_SPEED_UP.
        if (btnBoost != null)
            setBoostOrLocationBtn();
    }


    @Override
    public void onDestroy() {

        // Removes the V2Ray stats listeners and the duration refresh, so neither keeps updating
        // this fragment's views once it is destroyed.
        V2rayController.unRegisterV2rayStatsListeners();
        durationHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
}
