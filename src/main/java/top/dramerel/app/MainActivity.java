/*
 * Hosts the app's fragments in one container and runs the startup sequence. onCreate takes the
 * fragment manager and asks ApiJobHandler for app data, using the saved copy when the activity was
 * opened from the disconnect action or while a tunnel is connected. When that job finishes, an
 * interstitial ad is loaded, and the home fragment is added in place of the splash once the ad
 * closes or fails to load. Fragments are stacked by tag, and the main fragment's tag is remembered
 * so that backFragment never pops it.
 */
package top.dramerel.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.Objects;

import top.dramerel.app.ads.admob.AdmobInterstitialAds;
import top.dramerel.app.api.ApiJobHandler;
import top.dramerel.app.dialogs.ExitDialog;
import top.dramerel.app.fragments.ExcludeAppsFragment;
import top.dramerel.app.fragments.HomeFragment;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.lib.v2ray.V2rayController;

public class MainActivity extends AppCompatActivity implements ChangeFragmentListener {

  /**
   * Back-stack name of the fragment last added as main, which backFragment refuses to pop. It is
   * empty until HomeFragment is added at startup.
   */
  private String MainFragmentName = "";

  private FragmentManager fragmentManager;

  /**
   * Adds rather than replaces, so the previous fragment stays alive and is only hidden. The
   * back-stack entry is named by tag so back handling can match it. Before onCreate sets
   * fragmentManager, this does nothing.
   */
  @Override
  public void changeFragment(Fragment currentFragment, Fragment replacingFragment, String tag, boolean isMainFragment) {
    if(fragmentManager != null) {
      if (isMainFragment) MainFragmentName = tag;
      if(currentFragment != null) {
        fragmentManager
                .beginTransaction()
                .add(R.id.am_fragment_container, replacingFragment, tag)
                .addToBackStack(tag)
                .hide(currentFragment)
                .commit();
      }else{
        fragmentManager
                .beginTransaction()
                .add(R.id.am_fragment_container, replacingFragment, tag)
                .addToBackStack(tag)
                .commit();
      }
    }
  }

  /**
   * Pops one entry unless the stack is empty or its top is the main fragment. For example,
   * [HomeFragment, ExcludeAppsFragment] pops back to HomeFragment, while [HomeFragment] stays as
   * it is.
   */
  @Override
  public void backFragment() {
    try {
      if(fragmentManager != null) {
        if (fragmentManager.getBackStackEntryCount() > 0) {
          if(!Objects.equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName(), MainFragmentName)) {
            fragmentManager.popBackStackImmediate();
          }
        }
      }
    }catch (Exception ignored){
    }
  }

  /**
   * Never calls super, so back only does what the top entry's name selects. An empty stack makes
   * index -1 throw, which is swallowed, so the press does nothing.
   */
  @Override
  public void onBackPressed() {
    try {
      if(Objects.equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName(),"ExcludeAppsFragment")){
        ExcludeAppsFragment.saveExcludedAppPackages(this,ExcludeAppsFragment.EXCLUDED_PACKAGES);
      }
      if(Objects.equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName(),"HomeFragment")) {
        new ExitDialog(this);
      }
    } catch (Exception ignored) {}
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    initVariables();
  }

  private void initVariables(){
    fragmentManager = getSupportFragmentManager();
    ApiJobHandler.setConstructors(MainActivity.this);
    // Both the saved-data path and getAppData get onApiJobFinished as their callback. The V2ray
    // state is compared with V2RAY_CONNECT, and the OpenVPN status with the string "CONNECTED".
    if (Objects.equals(getIntent().getAction(),"FROM_DISCONNECT_BTN")) {
      ApiJobHandler.getAppDataFromSave(this,this, this::onApiJobFinished);
    }else {
      if (V2rayController.getV2rayState() == AppConfigs.V2RAY_CONNECT || Objects.equals(OpenVPNService.getStatus(), "CONNECTED")) {
        ApiJobHandler.getAppDataFromSave(this, this, this::onApiJobFinished);
      } else {
        ApiJobHandler.getAppData(this, this, this::onApiJobFinished);
      }
    }
  }

  private void onApiJobFinished(){
    // The splash stays on screen while an ad is showing, because loadHomeFragment is what hides
    // it.
    new AdmobInterstitialAds(this, this, "after_splash_ads", true, new AdmobInterstitialAds.InterstitialAdListener() {
      @Override
      public void onInterstitialAdLoaded(boolean success, InterstitialAd ad) {
        if (success) {
          ad.show(MainActivity.this);
        } else {
          loadHomeFragment();
        }
      }

      @Override
      public void onInterstitialAdShowDone() {
        loadHomeFragment();
      }
    });
  }

  private void loadHomeFragment(){
    // Waits APPLICATION_LOAD_TIME. On any exception it reschedules itself with the same delay
    // until the fragment is added and the splash is hidden, or the activity is destroyed.
    new Handler().postDelayed(() -> {
      try {
        // There is no current fragment to hide on the first load, and marking it main makes
        // "HomeFragment" the name that backFragment keeps.
        changeFragment(null, new HomeFragment(), "HomeFragment", true);
        findViewById(R.id.splash_anim).setVisibility(View.GONE);
      }catch (Exception exception){
        if (!isDestroyed())
          loadHomeFragment();
      }
    },AppConfigs.APPLICATION_LOAD_TIME);
  }
}
