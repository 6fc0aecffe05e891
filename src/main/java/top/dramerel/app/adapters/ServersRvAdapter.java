/*
 * Shows VPN servers from a JSONArray of server objects. Each row highlights the server whose
 * vpn_server_id matches ServersUtils.SELECTED_SERVER, chooses a signal icon from
 * vpn_server_signal, and starts a ping probe that writes into the row's ping text. Every probe
 * started is kept in mPingRunnables so that stopPinging can cancel them together. Tapping a row
 * passes its position and server object to ServerAdapterCallbacks.
 */
package top.dramerel.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import top.dramerel.app.R;
import top.dramerel.app.ping.PingRunnable;
import top.dramerel.app.utils.ServersUtils;

public class ServersRvAdapter extends RecyclerView.Adapter<ServersRvAdapter.ServersViewHolder> {

    /**
     * Each element is read by the keys vpn_server_id, vpn_server_en_title,
     * vpn_server_en_sub_title, vpn_server_signal and vpn_server_ip.
     */
    private JSONArray ServerList;
    private final Context context;
    private final Activity activity;
    private final ServerAdapterCallbacks callbacks;

    /**
     * Grows by one probe per bind and shrinks only when a holder's previous probe is replaced.
     * stopPinging cancels the entries but does not remove them.
     */
    private final List<PingRunnable> mPingRunnables = new ArrayList<>();

    public interface ServerAdapterCallbacks {
        void onServerClicked(int position, JSONObject server);
    }

    public ServersRvAdapter(Context context, Activity activity, JSONArray ServerList, ServerAdapterCallbacks callbacks) { // adapter constructor
        this.context = context;
        this.activity = activity;
        this.ServerList = ServerList;
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public ServersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { // adapter oncreate
        View view = LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
        return new ServersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServersViewHolder holder, int position) { // when start binding design to data methods
        // Any exception, such as a missing key, ends binding at that step, and the rest of the row
        // keeps whatever it showed before.
        try {
            // The ids are compared as strings, so exactly one row is highlighted when the ids are
            // unique.
            if (ServerList.getJSONObject(position).getString("vpn_server_id").equals(ServersUtils.SELECTED_SERVER.getString("vpn_server_id"))) {
                holder.serverItemLayout.setBackground(context.getDrawable(R.drawable.bg_item_server_selected));
            } else {
                // A recycled row drops the highlight it had for another server.
                holder.serverItemLayout.setBackground(null);
            }

            holder.serverTitle.setText(ServerList.getJSONObject(position).getString("vpn_server_en_title"));
            holder.serverDesc.setText(ServerList.getJSONObject(position).getString("vpn_server_en_sub_title"));

            // "a" maps to the full icon and "b" to the normal icon. Every other value, including
            // an empty one, falls to the low icon.
            switch (ServerList.getJSONObject(position).getString("vpn_server_signal")){
                case "a":
                    holder.signalIcon.setImageResource(R.drawable.ic_signal_full);
                    break;
                case "b":
                    holder.signalIcon.setImageResource(R.drawable.ic_signal_normal);
                    break;
                default:
                    holder.signalIcon.setImageResource(R.drawable.ic_signal_low);
                    break;
            }

            // The handler keeps the bind-time position and reads the server object again only when
            // the row is tapped.
            holder.serverItemLayout.setOnClickListener(view -> {
                try {
                    callbacks.onServerClicked(position, ServerList.getJSONObject(position));
                } catch (Exception e) {
                }
            });
            // Probes run one at a time on AsyncTask's serial executor. A reused row cancels the
            // probe it had for another server, so only its own server's ping is written into it.
            if (holder.pingRunnable != null) {
                holder.pingRunnable.cancel();
                mPingRunnables.remove(holder.pingRunnable);
            }
            // The assignment inside the call keeps the new probe on the holder, so the next bind
            // of this row can cancel it.
            AsyncTask.SERIAL_EXECUTOR.execute(holder.pingRunnable = new PingRunnable(ServerList.getJSONObject(position).getString("vpn_server_ip"), holder.serverPing, InetAddress.class, activity, context));
            mPingRunnables.add(holder.pingRunnable);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels every probe of the rows bound so far. It may be called before any row is bound.
     */
    public void stopPinging() {
        for (PingRunnable pingRunnable : mPingRunnables) pingRunnable.cancel();
    }

    @Override
    public int getItemCount() {
        return ServerList.length();
    }

    /**
     * Rebinding after the swap cancels each visible row's old probe before it starts one for the
     * new server.
     */
    public void changeDataSet(JSONArray ServerList) {
        this.ServerList = ServerList;
        notifyDataSetChanged();
    }

    public static class ServersViewHolder extends RecyclerView.ViewHolder {
        final TextView serverTitle, serverDesc, serverPing;
        final ImageView serverIcon,signalIcon;
        final LinearLayout serverItemLayout;
        /**
         * The probe most recently started for this row. It is null until the row is first bound.
         */
        PingRunnable pingRunnable;
        public ServersViewHolder(@NonNull View v) {
            super(v);
            this.serverItemLayout = v.findViewById(R.id.is_server_holder);
            this.serverIcon = v.findViewById(R.id.is_server_image);
            this.signalIcon = v.findViewById(R.id.is_server_signal);
            this.serverTitle = v.findViewById(R.id.is_server_name);
            this.serverDesc = v.findViewById(R.id.is_server_desc);
            this.serverPing = v.findViewById(R.id.is_server_ping);
        }
    }

}
