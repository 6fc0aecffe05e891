/*
 * Main screen hosting a navigation drawer and the nav_host_fragment container. onCreate forces an
 * English locale before inflating the layout, then initDrawer wires the drawer menu items on a
 * background thread while each click's UI work runs through runOnUiThread. Drawer entries that
 * open screens call goTo, which replaces the container's fragment and pushes a back-stack entry,
 * and they bump the static isHome counter. onBackPressed pops one entry per count and sends the
 * task to the background at zero. Link items read URLs from AppConfig and open them with
 * ACTION_VIEW.
 */
package com.fast.free.great;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.fast.free.ads.AdMobInit;
import com.fast.free.great.vpn.dns.DnsFragment;
import com.fast.free.great.vpn.excludedApps.ExcludedFragment;
import com.fast.free.great.vpn.faq.Faq;
import com.fast.free.great.vpn.servers.ServersFragment;
import com.fast.free.util.AppConfig;
import com.google.android.material.navigation.NavigationView;
import com.tvpn.tgroup.app.R;

import java.util.Locale;

public class UserInfo extends AppCompatActivity {

    public DrawerLayout drawer;

    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Counts fragments pushed by drawer clicks, and being static it outlives a single activity
     * instance. For example, opening DNS then FAQ gives 2: two back presses pop both screens, and
     * a third moves the task to the background.
     */
    public static int isHome = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the default locale and updating the resources configuration before
        // setContentView makes the layout inflate with English resources whatever the device
        // language.
        Resources resources = getApplicationContext().getResources();
        Locale locale    = new Locale("en");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        setContentView(R.layout.activity_user_info);
        initDrawer();
    }

    private void initDrawer() {
            drawer = findViewById(R.id.drawer_layout);

            // Listener setup runs off the UI thread; each listener posts its view work, such as
            // closing the drawer and committing a fragment, back through runOnUiThread.
            new Thread(() -> {

                final NavigationView navigationView = findViewById(R.id.nav_view);
                final Menu menu = navigationView.getMenu();

                final MenuItem app_using_vpn = menu.findItem(R.id.app_using_vpn);
                final MenuItem instagram = menu.findItem(R.id.instagram);
                final MenuItem telegram = menu.findItem(R.id.telegram);
                final MenuItem share_button = menu.findItem(R.id.share);
                final MenuItem dns_setting = menu.findItem(R.id.dns_setting);
                final MenuItem help_menu = menu.findItem(R.id.help);
                final MenuItem servers = menu.findItem(R.id.servers);
                final MenuItem faq_menu = menu.findItem(R.id.faq);

                app_using_vpn.setOnMenuItemClickListener(item -> {
                    runOnUiThread(() -> {
                        drawer.closeDrawers();
                        isHome++;
                        // false keeps earlier entries, so each screen stacks on top of the current
                        // one.
                        goTo(new ExcludedFragment(), false);
                    });
                    return true;
                });

                servers.setOnMenuItemClickListener(item -> {
                   runOnUiThread(() -> {
                       drawer.closeDrawers();
                       isHome++;
                       Fragment fragment = new ServersFragment();
                       Bundle args = new Bundle();
                       // ServersFragment receives the type free through its arguments bundle.
                       args.putString("type", "free");
                       fragment.setArguments(args);
                       goTo(fragment, false);
                   });
                    return true;
                });

                instagram.setOnMenuItemClickListener(item -> {
                    runOnUiThread(() -> {
                        drawer.closeDrawers();
                        AppConfig appConfig = new AppConfig(getApplicationContext());
                        String link = appConfig.getAppString("instagram");
                        openLink(link);
                    });
                    return true;
                });

                telegram.setOnMenuItemClickListener(item -> {
                    runOnUiThread(() -> {
                        drawer.closeDrawers();
                        AppConfig appConfig = new AppConfig(getApplicationContext());
                        // This item opens the link stored under the youtube key.
                        String link = appConfig.getAppString("youtube");
                        openLink(link);
                    });
                    return true;
                });

                share_button.setOnMenuItemClickListener(item -> {
                    runOnUiThread(() -> {
                        drawer.closeDrawers();
                        shareApplication();
                    });
                    return true;
                });
                dns_setting.setOnMenuItemClickListener(item -> {
                    runOnUiThread(() -> {
                        drawer.closeDrawers();
                        isHome++;
                        goTo(new DnsFragment(), false);
                    });
                    return true;
                });
                faq_menu.setOnMenuItemClickListener(item -> {
                    runOnUiThread(() -> {
                        drawer.closeDrawers();
                        isHome++;
                        goTo(new Faq(), false);
                    });
                    return true;
                });

                // Unlike the other items, this one does not close the drawer before opening the
                // link.
                help_menu.setOnMenuItemClickListener(item -> {
                    runOnUiThread(() -> {
                        AppConfig appConfig = new AppConfig(getApplicationContext());
                        String link = appConfig.getAppString("term_of_services_link");
                        openLink(link);
                    });
                    return true;
                });

                // Navigation setup touches views, so it is posted to the UI thread. nav_home and
                // nav_servers are top-level destinations, which show the drawer icon rather than
                // an up arrow.
                runOnUiThread(() -> {
                    mAppBarConfiguration = new AppBarConfiguration.Builder(
                            R.id.nav_home, R.id.nav_servers)
                            .setDrawerLayout(drawer)
                            .build();
                    NavController navController = Navigation.findNavController(UserInfo.this, R.id.nav_host_fragment);
                    NavigationUI.setupWithNavController(navigationView, navController);
                });
            }).start();

    }

    public void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    public void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Falls back to the default up handling when the nav controller cannot navigate up.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        // isHome mirrors goTo's pushes, so each back press undoes one; at zero, moveTaskToBack
        // keeps the activity alive instead of finishing it.
        if (isHome != 0) {

            isHome--;
            getSupportFragmentManager().popBackStack();

        } else {
            moveTaskToBack(true);
        }
    }

    private void shareApplication() {
        AppConfig appConfig = new AppConfig(getApplicationContext());
        // The google_play string is used as the package id in the Play Store details URL.
        String scheme = appConfig.getAppString("google_play");
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            String sAux = "Let me recommend you this application\n";
            sAux =
                    sAux
                            + "https://play.google.com/store/apps/details?id="
                            + scheme;

            share.putExtra(Intent.EXTRA_TEXT, sAux);
            // The chooser lets the user pick the target app; any failure is only printed.
            startActivity(Intent.createChooser(share, "Choose .."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goTo(Fragment fragment, boolean removePrev) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;

        // A null name with POP_BACK_STACK_INCLUSIVE clears every back-stack entry; every call in
        // this class passes false.
        if (removePrev) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // The four animations cover enter, exit, pop enter and pop exit, so going back also
        // slides. addToBackStack lets popBackStack undo each replace.
        fragmentTransaction = fragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in,
                        R.anim.slide_out,
                        R.anim.slide_in,
                        R.anim.slide_out
                )
                .replace(R.id.nav_host_fragment, fragment)
                .addToBackStack(getClass().getName());
        fragmentTransaction.commit();

    }

    @Override
    protected void onDestroy() {
        // Exceptions from ad cleanup are caught so super.onDestroy always runs.
        try {
            drawer = null;
            AdMobInit adMobInit = new AdMobInit(getApplicationContext());
            adMobInit.destory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
