/*
 * Shows the server picker as three tabs, free VPN servers, premium servers and proxies, and turns
 * a tap into a connection choice. onCreateView builds the list for the type passed in the
 * arguments, and every tab change empties the list, resets the views and rebuilds the adapter
 * after a one second delay. Rows come from the JSON lists in AppConfig, and the adapter reports
 * taps through one static listener that this fragment replaces on each build and removes in
 * onDestroy. The choice is saved under "current_server" in the "app_pref" preferences, a
 * "connectionState" broadcast is sent, and back() closes the screen.
 */
package com.fast.free.great.vpn.servers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fast.free.ads.AdMobInit;
import com.fast.free.ads.Controller;
import com.fast.free.great.UserInfo;
import com.fast.free.great.vpn.R;
import com.fast.free.util.AppConfig;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersFragment extends Fragment {

    /**
     * Found and set by initAdapter or initProxiesAdapter, so it stays null until one of them has
     * run.
     */
    private RecyclerView serverList;
    /**
     * Rows of the current tab; createServers or createProxies replaces the list, and back and
     * onDestroy set it to null.
     */
    private ArrayList<ServerModel> server_models;
    private ServersAdapter adapter;
    private ImageButton backBtn;
    /**
     * Spinner shown by initViews and also handed to the adapter; initPremiumViews and later builds
     * depend on initViews having set it first.
     */
    private ProgressBar pb;
    /**
     * Holds "free", "premium" or "proxies"; it decides which rows createServers keeps.
     */
    private String ServersType;

    public ServersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_servers, container, false);
        TabLayout layout = root.findViewById(R.id.tabLayout);

        // The arguments bundle must hold a "type" string, because it is read and compared here
        // with no null check.
        ServersType = getArguments().getString("type");
        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Empties the old rows and views before the new type is loaded, so rows from the
                // previous tab never show under the new one.
                server_models.clear(); adapter = null; serverList.removeAllViewsInLayout();
                if (tab.getPosition() == 1)  {
                    // The premium tab lists servers only while the premium period is still
                    // running; otherwise it shows the offer panel with the reward button.
                    if(premium_activated()) {
                        ServersType = "premium";
                        initViews(root);
                        // The adapter is built one second after the spinner shows; the null check
                        // on root only skips the build.
                        new Handler().postDelayed(() -> {
                            if(root == null) return;
                            initAdapter(root);
                        }, 1000);

                    } else {
                        initPremiumViews(root);

                    }
                } else if (tab.getPosition() == 0) {
                    ServersType = "free";
                    initViews(root);
                    new Handler().postDelayed(() -> {
                        if(root == null) return;
                        initAdapter(root);
                    }, 1000);


                } else if (tab.getPosition() == 2) {
                    ServersType = "proxies";
                    initViews(root);
                    new Handler().postDelayed(() -> {
                        if(root == null) return;
                        initProxiesAdapter(root);
                    }, 1000);

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Does the same as onTabSelected, so tapping the current tab again reloads its
                // list.
                server_models.clear(); adapter = null; serverList.removeAllViewsInLayout();
                if (tab.getPosition() == 1)  {
                    if(premium_activated()) {
                        ServersType = "premium";
                        initViews(root);
                        new Handler().postDelayed(() -> {
                            if(root == null) return;
                            initAdapter(root);
                        }, 1000);

                    } else {
                        initPremiumViews(root);

                    }
                } else if (tab.getPosition() == 0) {
                    ServersType = "free";
                    initViews(root);
                    new Handler().postDelayed(() -> {
                        if(root == null) return;
                        initAdapter(root);
                    }, 1000);


                } else if (tab.getPosition() == 2) {
                    ServersType = "proxies";
                    initViews(root);
                    new Handler().postDelayed(() -> {
                        if(root == null) return;
                        initProxiesAdapter(root);
                    }, 1000);

                }
            }
        });

        // setScrollPosition only moves the tab indicator and does not call the listener above, so
        // the first list is built here directly. Any type other than "premium" or "proxies" falls
        // back to the free tab.
        if (ServersType.equalsIgnoreCase("premium")) {
            layout.setScrollPosition(1, 0, true);
            initViews(root);
            initAdapter(root);
        } else if (ServersType.equalsIgnoreCase("proxies")) {
            layout.setScrollPosition(2, 0, true);
            initViews(root);
            initProxiesAdapter(root);
        } else {
            layout.setScrollPosition(0,0,true);
            initViews(root);
            initAdapter(root);
        }

        backBtn = root.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view -> back());
        // Ad loading errors are caught and printed so that the view is still returned.
        try {
            Controller controller = new Controller(new AppConfig(getActivity().getApplicationContext()));
            controller.load_connect_time_ads(getActivity());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Puts the screen into its loading state: spinner on, premium panel hidden, list shown.
     */
    private void initViews(View root) {
        pb = root.findViewById(R.id.progress_bar_servers);
        pb.setVisibility(View.VISIBLE);
        LinearLayout premiumInfo = root.findViewById(R.id.premiumLayout);
        premiumInfo.setVisibility(View.GONE);
        RecyclerView serversList = root.findViewById(R.id.serversList);
        serversList.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the list for the premium offer panel. The button starts the reward flow, and the
     * banner is loaded only when the configured value is longer than one character.
     */
    private void initPremiumViews(View root) {
        AppConfig config = new AppConfig(getActivity().getApplicationContext());
        RecyclerView serversList = root.findViewById(R.id.serversList);
        serversList.setVisibility(View.GONE);
        LinearLayout premiumInfo = root.findViewById(R.id.premiumLayout);
        premiumInfo.setVisibility(View.VISIBLE);
        ImageView premium_banner = root.findViewById(R.id.imageView2);
        String premiumImage = config.getAppString("premium_banner");
        Button premiumActive = root.findViewById(R.id.premiumActive);
        premiumActive.setOnClickListener(view -> showReward(config, root));
        // Binds the back button again; the same handler was already set in onCreateView.
        backBtn.setOnClickListener(view -> back());

        if (premiumImage.length() > 1) {
            String link = config.getAppString("premium_banner_link");
            Glide.with(this).asGif().load(premiumImage).into(premium_banner);
            // The banner becomes clickable only when a link is configured.
            if (link.length() > 0)
                premium_banner.setOnClickListener(v -> open_link(link));
        }
        // Depends on pb having been set by an earlier initViews call, which onCreateView always
        // makes first.
        pb.setVisibility(View.GONE);
    }

    /**
     * Builds the server list for ServersType and wires up tap handling. Exceptions are printed,
     * which leaves the list empty but keeps the screen open.
     */
    private void initAdapter(View root){
        try {
            SharedPreferences pref = getActivity().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            server_models = createServers(ServersType);
            // The saved "current_server" index, 0 if none, is passed in, presumably so the adapter
            // can mark the saved choice.
            adapter = new ServersAdapter(getContext(), server_models, pref.getInt("current_server", 0), pb);
            // The adapter sends a JSON string with a "text" field. "smart" starts automatic
            // selection. Any other value broadcasts "connectionState" with type 10 and closes the
            // screen, since the adapter itself has presumably already stored the pick.
            ServersAdapter.setCustomEventListener(eventString -> {
                Intent i = new Intent("connectionState");
                i.putExtra("type", 10);
                try {
                    if (new JSONObject(eventString).getString("text").equalsIgnoreCase("smart")) {
                        getActivity().runOnUiThread(() -> {
                            pickBestServer();
                        });

                    } else {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                        back();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            serverList = root.findViewById(R.id.serversList);
            // Clears recycled row views so rows built for the previous tab are not reused.
            serverList.getRecycledViewPool().clear();
            serverList.setAdapter(adapter);
            // The layout manager is set one second later, and rows only appear once it is set; the
            // context check skips this if the fragment has been detached by then.
            new Handler().postDelayed(() -> {
                if(getContext() == null) return;
                serverList.setLayoutManager(new LinearLayoutManager(getContext()));
            }, 1000);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like initAdapter, but rows come from the proxy list and a tap passes the row's string
     * straight to proxyConnect as a link.
     */
    private void initProxiesAdapter(View root) {
        try {
            SharedPreferences pref = getActivity().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            server_models = createProxies(ServersType);
            adapter = new ServersAdapter(getContext(), server_models, pref.getInt("current_server", 0), pb);
            ServersAdapter.setCustomEventListener(eventString -> {
                proxyConnect(eventString);
            });
            serverList = root.findViewById(R.id.serversList);
            serverList.getRecycledViewPool().clear();
            serverList.setAdapter(adapter);
            new Handler().postDelayed(() -> {
                if(getContext() == null) return;
                serverList.setLayoutManager(new LinearLayoutManager(getContext()));
            }, 1000);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a dialog that cannot be dismissed and, on a background thread, asks each server's
     * "/status" endpoint for a number. The first server that answers with a positive integer is
     * chosen.
     */
    private void pickBestServer() {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.best_server_pick_dialog, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);
        alertDialogBuilderUserInput.setCancelable(false);
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
        alertDialog.show();
        ProgressBar progressBar = mView.findViewById(R.id.progressBar5);
        new Thread(() -> {
            AdMobInit adMobInit = new AdMobInit(getActivity().getApplicationContext());
            // If the smart-connect banner was shown, waits 2.5 seconds so it stays visible before
            // probing begins.
            if(adMobInit.showSmartConnectBanner(getActivity(), getContext(), mView)) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            long start = System.currentTimeMillis()/1000;
            int min = 0;
            int minServer = 0;
            boolean found = false;
            // Starts at 1 to skip the SMART SELECTION entry at position 0 and goes on to the last
            // entry. Servers are probed one at a time on this background thread.
            for(int i = 1 ; i < server_models.size(); i++) {
                if(min > 200)
                    break;
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(server_models.get(i).getIp()+"/status")
                        .build();
                // Servers that cannot be reached or whose body is not an integer are skipped. The
                // first positive answer is greater than the starting minimum of 0, so the loop
                // stops there.
                try (Response response = client.newCall(request).execute()) {
                    int temp = Integer.parseInt(response.body().string());
                    // takes the first server whose status is above the current minimum
                    if(temp > min){
                        min = temp;
                        minServer = i;
                        found = true;
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(NumberFormatException e) {

                }

            }
            long end = System.currentTimeMillis()/1000;
            long diff = end - start;
            try {
                // Keeps the dialog open a little longer: if probing took under 5 seconds the
                // thread sleeps 5 more, otherwise 2. For example, a 2 second probe keeps the
                // dialog up about 7 seconds in all.
                if(diff < 5) {
                    Thread.sleep(5000);
                } else {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(found == true) {
                SharedPreferences pref = getContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Subtracts one for the SMART SELECTION row at position 0, so a server found at
                // list position 3 is saved as 2.
                editor.putInt("current_server", minServer-1);
                editor.apply();
                Intent i = new Intent("connectionState");
                i.putExtra("type", 10);
                // The broadcast, dismissal and navigation touch views, so they run on the UI
                // thread.
                getActivity().runOnUiThread(() -> {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                    alertDialog.dismiss();
                    adMobInit.destorySmartBanner();
                    back();
                });
            } else {
                getActivity().runOnUiThread(() -> {
                    // With no usable answer, the dialog shows a message for 4 seconds, then
                    // "current_server" is reset to 0 and the dialog closes.
                    TextView t = mView.findViewById(R.id.smart_content);
                    t.setText("Unfortunately smart selection did not work properly.\n Please select manually!");
                    progressBar.setIndeterminate(false);
                    new Handler().postDelayed(() -> {
                        if(alertDialog == null) return;
                        SharedPreferences pref = getContext().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("current_server", 0);
                        editor.apply();
                        alertDialog.dismiss();
                        adMobInit.destorySmartBanner();
                    }, 4000);
                });
            }
        }).start();
    }

    /**
     * Shows a proxy dialog with a banner, waits 8 seconds off the UI thread, then shows an
     * interstitial and a confirm button that opens the proxy link.
     */
    private void proxyConnect(String link) {
        AdMobInit adMobInit = new AdMobInit(getActivity().getApplicationContext());
        // The interstitial is loaded now so that it has the 8 second wait to become ready.
        adMobInit.loadProxyInterAd(getActivity().getApplicationContext(), getActivity());
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.telegram_proxy, null);
        adMobInit.showSmartConnectBanner(getActivity(), getContext(), mView);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);
        alertDialogBuilderUserInput.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
        alertDialog.show();
        ProgressBar progressBar = mView.findViewById(R.id.progressBar5);
        new Thread(() -> {
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The user may have left the screen during the wait.
            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {
                adMobInit.showProxyInterAd(activity);
                Button button = mView.findViewById(R.id.confirmBTN);
                button.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                button.setOnClickListener(v -> {
                    // First tries the messenger package set on the intent. If that app is missing,
                    // the package is cleared and any app that handles the link is used.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("org.telegram.messenger");
                    try {
                        getActivity().startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        intent.setPackage(null);
                        getActivity().startActivity(intent);
                    }
                    alertDialog.dismiss();
                    adMobInit.destorySmartBanner();
                    back();
                });
            });
        }).start();
    }

    /**
     * Reads the configured server array and keeps entries whose "type" matches the given type,
     * ignoring case. When a VPN kind is saved under "vpn_type" in the "timers" preferences, only
     * entries whose "no" matches it are kept.
     */
    private ArrayList<ServerModel> createServers(String type) {
        ArrayList<ServerModel> serverList = new ArrayList<>();
        AppConfig appConfig = new AppConfig(getActivity().getApplicationContext());
        JSONArray serverArray = appConfig.getServerList();
        JSONObject obj;
        if(type.equalsIgnoreCase("free"))
            serverList.add(new ServerModel("SMART SELECTION", "Auto", "", "smart", -1, 5, "AUTO"));
        if(server_models != null) server_models.clear();
        SharedPreferences preferences = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);
        String currentVPN = preferences.getString("vpn_type", "all");
        for(int i = 0 ; i < serverArray.length() ; i++) {
            try {
                obj = serverArray.getJSONObject(i);
                if (currentVPN.equals("all") || currentVPN.equals(obj.getString("no"))){
                    // Each row keeps i, its position in the full config array, so filtered-out
                    // entries leave gaps in those indices.
                    if (obj.getString("type").equalsIgnoreCase(type))
                        serverList.add(new ServerModel(obj.getString("name"), obj.getString("country"), obj.getString("address"), obj.getString("type"), i, obj.getInt("s"), obj.getString("no")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return serverList;
    }

    /**
     * Turns every entry of the proxy list into a row with type "proxy" and fixed country and
     * protocol values; entries without "name" or "address" are skipped.
     */
    private ArrayList<ServerModel> createProxies(String type) {
        ArrayList<ServerModel> serverList = new ArrayList<>();
        AppConfig appConfig = new AppConfig(getActivity().getApplicationContext());
        JSONArray serverArray = appConfig.getProxiesList();
        JSONObject obj;
        if(server_models != null) server_models.clear();

        for(int i = 0 ; i < serverArray.length() ; i++) {
            try {
                obj = serverArray.getJSONObject(i);
                Log.d("MEEEET", obj.toString());
                serverList.add(new ServerModel(obj.getString("name"), "telegram", obj.getString("address"), "proxy", i, 5, "proxy"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return serverList;
    }

    /**
     * Leaves the screen by decrementing the shared UserInfo.isHome counter, dropping the rows and
     * popping the whole back stack.
     */
    private void back() {
        try {
            UserInfo.isHome--;
            if(server_models != null) server_models.clear();
            server_models = null;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The pop is skipped once the state has been saved, because a fragment transaction is
            // not allowed after that point.
            if(fragmentManager != null && !fragmentManager.isStateSaved()){
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "admob" setting starts a flow; any other value does nothing. The reward ad is
     * loaded first and shown when "rewardOpened" arrives. "rewardOK" then opens the premium list,
     * and "error" hides the spinner.
     */
    private void showReward(AppConfig config, View root) {
        String reward = config.getSetting("reward");
        ProgressBar pb = root.findViewById(R.id.progressBar);
        switch(reward) {
            case "admob":
                AdMobInit init = new AdMobInit(getActivity().getApplicationContext());
                init.loadRewardAd(getActivity().getApplicationContext());
                pb.setVisibility(View.VISIBLE);
                AdMobInit.setEventListener(eventString -> {
                    if(eventString == "rewardOpened") {
                        pb.setVisibility(View.INVISIBLE);
                        init.showRewardAd(getActivity());
                    } else if (eventString == "rewardOK") {
                        ServersType = "premium";
                        initViews(root);
                        initAdapter(root);

                    } else if (eventString == "error") {
                        pb.setVisibility(View.INVISIBLE);

                    }
                });
                break;

        }
    }

    /**
     * A value starting with "http" is opened as a web link. Any other value is treated as an app
     * package id and opened in the store app, with a fallback to the store's web page if no app
     * handles the market link.
     */
    private void open_link(String link) {
        if (link.startsWith("http")){
            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
            startActivity(intent);
        } else {
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+link)));
            } catch(android.content.ActivityNotFoundException notFound){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+link)));
            }
        }
    }

    /**
     * Premium is active while the seconds since the stored start time are fewer than the
     * configured length. For example, a length of 3600 and a start 1800 seconds ago gives true. A
     * zero value for either one means inactive.
     */
    private boolean premium_activated() {
        AppConfig config = new AppConfig(getActivity().getApplicationContext());
        int premium_time = config.getAppInt("premium");
        SharedPreferences preferences = getContext().getSharedPreferences("timers", Context.MODE_PRIVATE);
        Long current_time = preferences.getLong("premium", 0);
        if (current_time == 0 || premium_time == 0) return false; //0 means never
        Long time_passed = System.currentTimeMillis() / 1000 - current_time;
        return time_passed < premium_time;
    }

    /**
     * Drops the rows, views and adapter, and removes the static adapter listener so it no longer
     * calls into this fragment.
     */
    @Override
    public void onDestroy() {
        if(server_models != null){
            server_models.clear();
            server_models = null;
        }
        if(serverList != null) serverList.removeAllViews();

        if(adapter !=null) adapter = null;
        ServersAdapter.unregisterLinstener();
        super.onDestroy();
    }
}
