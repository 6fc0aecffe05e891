/*
 * Shows installed apps as tappable rows inflated from item_applications2 and keeps each app's
 * excluded flag in step with the row highlight. Binding posts the row fill to the main thread and
 * installs a click handler that toggles the flag unless the app is blocked, then reports the
 * change to the listener. changeDataSet replaces the backing list and redraws everything.
 */
package top.dramerel.app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import top.dramerel.app.R;
import top.dramerel.app.interfaces.ApplicationsRvAdapterListener;
import top.dramerel.app.model.ApplicationsItemListModel;

/**
 * Same as ApplicationsRvAdapter but with the item_applications2 layout.
 */
public class ApplicationsRvAdapter2 extends RecyclerView.Adapter<ApplicationsRvAdapter2.AppsViewHolder> {

    /**
     * Shared with the caller by reference, so setExcluded calls here are visible wherever the same
     * models are held.
     */
    private ArrayList<ApplicationsItemListModel> InstalledAppsArray;
    private final ApplicationsRvAdapterListener callbacks;
    private final Context context;

    public ApplicationsRvAdapter2(Context context, ArrayList<ApplicationsItemListModel> InstalledAppsArray, ApplicationsRvAdapterListener callbacks) {
        this.InstalledAppsArray = InstalledAppsArray;
        this.callbacks = callbacks;
        this.context = context;
    }

    @NonNull
    @Override
    public AppsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder looks up ia_app_holder, ia_app_name, ia_app_package_name and ia_app_image, so
        // this layout must contain all four ids.
        View view = LayoutInflater.from(context).inflate(R.layout.item_applications2, parent, false);
        return new AppsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppsViewHolder holder, int position) {
        // The captured position is used later by the posted block and the click handler. This
        // assumes the list does not change in between.
        // Fills the text, icon and background after bind returns. The background is set in both
        // branches, so a reused holder does not keep another row's highlight.
        new Handler().post(() -> {
            holder.appName.setText(InstalledAppsArray.get(position).getName());
            holder.appPackageName.setText(InstalledAppsArray.get(position).getPackageName());
            holder.appIcon.setImageDrawable(InstalledAppsArray.get(position).getIcon());

            if (InstalledAppsArray.get(position).isExcluded()) {
                holder.appItemLayout.setBackground(context.getDrawable(R.drawable.bg_item));
            } else {
                holder.appItemLayout.setBackground(null);
            }

        });
        // The tap handler reads the model at the captured position and toggles both the background
        // and the flag. Because it is set on every bind, a recycled row always acts on its current
        // position.
        holder.appItemLayout.setOnClickListener(view -> {
                 if (!InstalledAppsArray.get(position).isBlocked()) {
                     if (InstalledAppsArray.get(position).isExcluded()) {
                         holder.appItemLayout.setBackground(null);
                         InstalledAppsArray.get(position).setExcluded(false);
                     } else {
                         holder.appItemLayout.setBackground(context.getDrawable(R.drawable.bg_item));
                         InstalledAppsArray.get(position).setExcluded(true);
                     }
                     // Reports only real toggles. Taps on blocked apps show a toast and never
                     // reach the listener.
                     callbacks.onAppClicked(position, InstalledAppsArray.get(position));
                 } else {
                     Toast.makeText(context, "This Application Blocked By Developers.", Toast.LENGTH_SHORT).show();
                 }
             }
        );
    }


    @Override
    public int getItemCount() {
        // The count follows the current list, so an empty list shows no rows.
        return InstalledAppsArray.size();
    }

    /**
     * Swapping the list rebinds all rows, so earlier click handlers and posted fills are replaced
     * by ones reading the new list.
     */
    public void changeDataSet(ArrayList<ApplicationsItemListModel> InstalledAppsArray) {
        this.InstalledAppsArray = InstalledAppsArray;
        notifyDataSetChanged();
    }

    public static class AppsViewHolder extends RecyclerView.ViewHolder {
        TextView appName,appPackageName;
        ImageView appIcon;
        LinearLayout appItemLayout;
        /**
         * Child views are found once per inflated row and then reused across binds.
         */
        public AppsViewHolder(@NonNull View v) {
            super(v);
            this.appItemLayout = v.findViewById(R.id.ia_app_holder);
            this.appName = v.findViewById(R.id.ia_app_name);
            this.appPackageName = v.findViewById(R.id.ia_app_package_name);
            this.appIcon = v.findViewById(R.id.ia_app_image);
        }
    }

}
