/*
 * Checks the exclude-apps screen against three packages that are installed into Robolectric's
 * package manager before each test. It covers picking apps, the toast for the blocked app,
 * searching by Enter or by the icon, and saving on Back. An app excluded here is expected in the
 * home grid, in OpenVPNService's excluded apps once connect is tapped, and at the top of the list
 * when the screen is opened again.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.core.OpenVPNService;
import top.dramerel.app.fragments.ExcludeAppsFragment;

/**
 * Excluding apps from the tunnel, and Back on that screen.
 */
public class ExcludeAppsTest extends AppTestBase {

    @Before
    public void installApps() {
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
        install("com.example.blocked", "Blocked");
    }

    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the name that the list shows for the app.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private RecyclerView list() {
        return view("ExcludeAppsFragment", R.id.apps_recycler_view);
    }

    /** The app names the list shows, in order. */
    private String names() {
        RecyclerView list = list();
        // Without a layout pass the rows have no views, and findViewByPosition would return null.
        layOut(list);
        idle(100);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.append(((TextView) list.getLayoutManager().findViewByPosition(i).findViewById(R.id.ia_app_name)).getText()).append(' ');
        // The shown names are joined by single spaces, e.g. "Alpha Beta".
        return names.toString().trim();
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only rows that have already been laid out have views, so names() or layOut must run
            // before this.
            View row = list.getLayoutManager().findViewByPosition(i);
            if (((TextView) row.findViewById(R.id.ia_app_name)).getText().toString().equals(name))
                return row.findViewById(R.id.ia_app_holder);
        }
        throw new AssertionError(name + " not listed");
    }

    private void openExcludeApps() {
        view("HomeFragment", R.id.ex_img).performClick();
        waitUntil(() -> fragment("ExcludeAppsFragment") != null && list().getAdapter() != null);
        // Called so that the list is laid out and row() can find the row views.
        names();
    }

    @Test
    public void excludedAppsReachTheHomeGridAndTheTunnel() {
        startToHome();
        openExcludeApps();
        row("Blocked").performClick();
        // Tapping the blocked app only shows this toast, yet the tunnel's excluded apps still
        // contain it after connect is tapped.
        assertEquals("This Application Blocked By Developers.", ShadowToast.getTextOfLatestToast());
        row("Alpha").performClick();
        view("ExcludeAppsFragment", R.id.apps_iv_back).performClick();

        assertEquals(View.VISIBLE, view("HomeFragment", R.id.ex_show).getVisibility());
        RecyclerView grid = view("HomeFragment", R.id.recy2);
        assertEquals(1, grid.getAdapter().getItemCount());
        layOut(grid);
        idle(100);
        // The single grid item is drawn with the bg_item drawable as its background.
        assertEquals(R.drawable.bg_item, shadowOf(grid.getLayoutManager().findViewByPosition(0).getBackground()).getCreatedFromResId());
        view("HomeFragment", R.id.fh_iv_connection).performClick();
        assertTrue(OpenVPNService.getExcludedApps().contains("com.example.alpha"));
        assertTrue(OpenVPNService.getExcludedApps().contains("com.example.blocked"));

        startToHome();
        openExcludeApps();
        // Opened again, the list shows the excluded app first.
        assertTrue(names().startsWith("Alpha "));
    }

    @Test
    public void searchWorksByEnterAndByTheIcon() {
        startToHome();
        openExcludeApps();
        EditText search = view("ExcludeAppsFragment", R.id.apps_et_search);
        // Search matches part of a name, "bet" finding Beta, and ignores case, "ALP" finding
        // Alpha.
        search.setText("bet");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Beta", names());

        search.setText("ALP");
        view("ExcludeAppsFragment", R.id.apps_iv_search).performClick();
        assertEquals("Alpha", names());
    }

    @Test
    public void backOnTheScreenSavesTheExclusions() {
        startToHome();
        openExcludeApps();
        row("Beta").performClick();
        // The activity's Back, not the screen's back icon, must also save the choice.
        activity.onBackPressed();
        assertTrue(ExcludeAppsFragment.getExcludedAppPackages(activity).contains("com.example.beta"));
    }
}
