/*
 * Splash screen that waits for MyApplication's NewAddressFetched local broadcast and routes on its
 * type extra. ok goes straight on, network shows an exit dialog, and load_banners tries an AdMob
 * ad before moving on. The receiver is built in onCreate, registered in onStart, where the static
 * registered flag is set for MyApplication.send_broadcast, and unregistered in onDestroy. goToMain
 * counts launches in the timers preferences and sends the first launch to Privacy and later ones
 * to UserInfo.
 */
package com.fast.free.great;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fast.free.ads.AdMobInit;
import com.fast.free.util.AppConfig;
import com.fast.free.util.RequestManager;
import com.fast.free.util.Utils;
import com.tvpn.tgroup.app.R;

public class Starter extends AppCompatActivity {
    private BroadcastReceiver receiver;
    /**
     * Read by MyApplication.send_broadcast to choose between sending now and retrying after 500
     * ms; it is set true in onStart right after registration.
     */
    public static boolean registered;
    /**
     * Makes the receiver act on the first broadcast only; later broadcasts are ignored, so routing
     * happens once per activity instance.
     */
    private boolean checked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initReceivers();
        setContentView(R.layout.activity_splash_screen);
        loadingAnim();
    }

    @Override
    protected void onStart() {
        // Registration comes before the flag is set, so a broadcast sent once registered reads
        // true finds the receiver in place.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), new IntentFilter("NewAddressFetched"));
        registered = true;
        super.onStart();
    }

    private void loadingAnim() {
        try {
            TextView textView = findViewById(R.id.loadingText);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000); //You can manage the time of the blink with this parameter
            anim.setStartOffset(50);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            textView.startAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initReceivers() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (!checked) {
                        checked = true;
                        // A missing type extra makes getStringExtra return null, the call throws,
                        // and the catch routes to goToMain. An unknown type does nothing once
                        // checked has been set.
                        if (intent.getStringExtra("type").equalsIgnoreCase("ok")) {
                            goToMain();
                        } else if (intent.getStringExtra("type").equalsIgnoreCase("network")) {
                            networkUnavailable();
                        } else if (intent.getStringExtra("type").equalsIgnoreCase("load_banners")) {
                            check_banners();
                        }
                    }

                } catch (Exception e) {
                    goToMain();
                }
            }
        };
    }

    private void check_banners() {
        try {
            AppConfig appConfig = new AppConfig(getApplicationContext());
            String type = appConfig.getSetting("banner");
            // A null setting throws in the switch and lands in goToMain, as does any other type.
            switch (type) {
                case "admob":
                    loadBannerAdmob();
                    break;
                default:
                    goToMain();
                    break;
            }
        } catch (Exception e) {
            goToMain();
        }
    }

    private void goToMain() {
        try {
            SharedPreferences sh = getSharedPreferences("timers", Context.MODE_PRIVATE);
            // Counts launches that reach this point. The first launch reads 0, stores 1, opens
            // Privacy and sends the open_app report; a later launch that reads 2 stores 3 and
            // opens UserInfo.
            int opens = sh.getInt("open_counts", 0);
            if (opens == 0) {
                sh.edit().putInt("open_counts", 1).apply();
                startActivity(new Intent(Starter.this, Privacy.class));
                RequestManager requestManager = new RequestManager();
                AppConfig appConfig = new AppConfig(getApplicationContext());
                requestManager.open_app(getApplicationContext(), appConfig);

            } else {
                sh.edit().putInt("open_counts", opens + 1).apply();
                startActivity(new Intent(Starter.this, UserInfo.class));
            }
        } catch (Exception e) {
            // Any failure above still lands on UserInfo, skipping the consent screen.
            startActivity(new Intent(Starter.this, UserInfo.class));

        }
    }

    private void loadBannerAdmob() {
        try {
            AppConfig appConfig = new AppConfig(getApplicationContext());
            AdMobInit adMobInit = new AdMobInit(getApplicationContext());
            // A native ad is tried first and a banner only when that returns false. A true result
            // delays goToMain by banner_load_time through Utils.setTimeout; otherwise goToMain
            // runs at once.
            boolean postedStatus = adMobInit.loadNative(getApplicationContext());
            if (!postedStatus) {
                postedStatus = adMobInit.loadBanner(getApplicationContext());
            }
            if (postedStatus) {
                Utils.setTimeout(this::goToMain, appConfig.getSettingInt("banner_load_time"));
            } else {
                goToMain();
            }
        } catch (Exception e) {
            goToMain();
        }
    }

    private void networkUnavailable() {
        AlertDialog alert = new AlertDialog.Builder(this, R.style.AlertDialogCustom).create();
        alert.setTitle("Internet Error");
        alert.setMessage("Please check your internet connection.");
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Exit", (dialog, which) -> {
            dialog.dismiss();
            // Exit kills the whole process; the dialog offers no retry.
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        alert.show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
