/*
 * Exercises the server list opened from home. openServers taps the home entry and waits for the
 * list fragment to resume. row then lays the RecyclerView out and returns the view at a position,
 * so its texts, signal icon and background can be read. The tests cover the three listed servers,
 * search filtering, picking a server and saving it, and picking while connected, which ends the
 * live connection.
 */
package top.dramerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import top.dramerel.app.utils.PreferencesUtils;

/**
 * The server list.
 */
public class ServersTest extends AppTestBase {

    private RecyclerView list() {
        return view("ServersFragment", R.id.server_recycler_view);
    }

    private View row(int position) {
        RecyclerView list = list();
        // findViewByPosition gives null for a position the layout manager has not laid out, so
        // layOut runs first. It runs on every call because a search can change the adapter's
        // items.
        layOut(list);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void openServers() {
        view("HomeFragment", R.id.fh_ll_servers_list).performClick();
        // fragment is null until the list is added, so the isResumed check comes after the null
        // check.
        waitUntil(() -> fragment("ServersFragment") != null && fragment("ServersFragment").isResumed());
    }

    @Test
    public void listsServersWithSignalAndPing() {
        startToHome();
        openServers();
        assertEquals(3, list().getAdapter().getItemCount());
        View first = row(0);
        assertEquals("Local One", text(first, R.id.is_server_name));
        assertEquals("127.0.0.1 port 11940", text(first, R.id.is_server_desc));
        // getCreatedFromResId tells which drawable resource each row set: full, normal and low for
        // rows 0, 1 and 2.
        assertEquals(R.drawable.ic_signal_full, shadowOf(((ImageView) first.findViewById(R.id.is_server_signal)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_signal_normal, shadowOf(((ImageView) row(1).findViewById(R.id.is_server_signal)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_signal_low, shadowOf(((ImageView) row(2).findViewById(R.id.is_server_signal)).getDrawable()).getCreatedFromResId());
        // The ping text fills in after the list shows, so the wait rereads row 0 until it ends
        // with ms.
        waitUntil(() -> text(row(0), R.id.is_server_ping).endsWith(" ms"));
    }

    @Test
    public void searchFiltersByTitleAndHighlightsOnlyTheSelectedServer() {
        startToHome();
        openServers();
        // Row 0 is the selected server, Local One, and carries the selected background.
        assertEquals(R.drawable.bg_item_server_selected, shadowOf(row(0).getBackground()).getCreatedFromResId());
        EditText search = view("ServersFragment", R.id.servers_et_search);
        search.setText("TWO");
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Local Two", text(row(0), R.id.is_server_name));
        // After filtering, row 0 holds Local Two, which is not selected, so it has no background:
        // the highlight follows the selected server, not the position.
        assertNull(row(0).getBackground());
        search.setText("t");
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void pickingAServerSavesItAndHomeShowsIt() {
        startToHome();
        openServers();
        row(1).performClick();
        // The idle lets the fragment transaction finish before the fragment list is read.
        idle(500);
        // Picking adds a new home screen on top of the list.
        java.util.List<androidx.fragment.app.Fragment> screens = activity.getSupportFragmentManager().getFragments();
        TextView name = screens.get(screens.size() - 1).requireView().findViewById(R.id.fh_tv_server_name);
        assertEquals("Local Two", name.getText().toString());
        // selected_server is stored as text that holds the picked server's title.
        assertTrue(PreferencesUtils.getStringSinglePrefs("selected_server", "").contains("Local Two"));

        // A fresh start reads the saved server, so home shows Local Two again.
        startToHome();
        assertEquals("Local Two", ((TextView) view("HomeFragment", R.id.fh_tv_server_name)).getText().toString());
    }

    @Test
    public void pickingAnotherServerStopsALiveConnection() {
        startToHome();
        TextView status = view("HomeFragment", R.id.tv_connection_toggle);
        view("HomeFragment", R.id.fh_iv_connection).performClick();
        waitUntil(() -> status.getText().toString().equals("Connected"));
        // The test also waits for mainview to be visible before it leaves home.
        waitUntil(() -> view("HomeFragment", R.id.mainview).getVisibility() == View.VISIBLE);

        openServers();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(R.id.dp_iv_process) != null));
        row(1).performClick();
        // The status text changes to Not Connected at once on the pick, while the disconnect
        // record comes later and is waited for.
        assertEquals("Not Connected", status.getText().toString());
        waitUntil(() -> recorded("connections", "connection_state", "disconnect"));
    }
}
