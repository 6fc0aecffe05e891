/*
 * Lets the user pick installed apps to leave out of the VPN. Picked package names are kept in the
 * static EXCLUDED_PACKAGES and stored as a string set under "Excluded" in the default shared
 * preferences. On creation, one posted task shows a loading dialog and reloads the saved names;
 * 500 ms later a second task builds the app lists, the grid adapter and search. The adapter
 * callback adds or removes names as items are toggled. The back icon saves the names and sets
 * HomeFragment.myObj to 1 before going back, while the hardware back key goes back without saving.
 */
package top.dramerel.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import top.dramerel.app.R;
import top.dramerel.app.adapters.ApplicationsRvAdapter;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.model.ApplicationsItemListModel;
import top.dramerel.app.utils.BlockedAppsUtils;
import top.dramerel.app.utils.DeviceUtils;

public class ExcludeAppsFragment extends Fragment {

    public static final String FRAGMENT_NAME = "ExcludeAppsFragment";

    /**
     * Static and shared with other code; it is replaced by a fresh list from preferences each time
     * this fragment is created.
     */
    public static ArrayList<String> EXCLUDED_PACKAGES = new ArrayList<>();

    // fragment variables
    private View ExcludeAppsFragmentView;

    // other variables
    private ChangeFragmentListener changeFragmentListener;
    private ProgressDialog processDialog;

    // arays list for applications
    private final ArrayList<ApplicationsItemListModel> InstalledAppsList = new ArrayList<>();
    private final ArrayList<ApplicationsItemListModel> AllInstalledApps = new ArrayList<>();
    private final ArrayList<ApplicationsItemListModel> ExcludedInstalledAppsList = new ArrayList<>();

    private ApplicationsRvAdapter appsListRVAdapter;
    private EditText searchBox;



    /**
     * A null list calls clear(), which removes every key in the default preferences file and not
     * only "Excluded". Duplicate names collapse when copied into the HashSet.
     */
    public static void saveExcludedAppPackages(Context c, ArrayList<String> packages) {
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(c).edit();
        if (packages != null){
            prefs.putStringSet("Excluded", new HashSet<>(packages));
            prefs.apply();
        }else{
            prefs.clear().apply();
        }
    }

    /**
     * Returns an empty list, never null, when nothing has been saved.
     */
    public static ArrayList<String> getExcludedAppPackages(Context c) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        final Set<String> packages = prefs.getStringSet("Excluded", null);
        final ArrayList<String> ret = new ArrayList<>();
        if (packages != null)
            ret.addAll(packages);
        return ret;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ExcludeAppsFragmentView = inflater.inflate(R.layout.fragment_exclude_apps, container, false);

        initVariables();

        return ExcludeAppsFragmentView;
    }

    private void initVariables() {
        // The root view must be focusable and hold focus to receive the back key events handled
        // below.
        ExcludeAppsFragmentView.setFocusableInTouchMode(true);
        ExcludeAppsFragmentView.requestFocus();
        ExcludeAppsFragmentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent e) {
                Log.i("tag", "keyCode: " + keyCode);
                // Acting only on ACTION_UP means one back press triggers one navigation, not two.
                if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
                    Log.i("tag", "onKey Back listener is working!!!");
                    changeFragmentListener.backFragment();
                    return true;
                } else
                    return false;
            }
        });
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        ExcludeAppsFragmentView.findViewById(R.id.apps_iv_back).setOnClickListener(v -> {
            saveExcludedAppPackages(requireContext(),EXCLUDED_PACKAGES);
            HomeFragment.myObj.setValue(1);
            changeFragmentListener.backFragment();
        });
        searchBox = ExcludeAppsFragmentView.findViewById(R.id.apps_et_search);

        // The no-argument Handler uses this thread's looper, the main one here. This task is
        // posted with no delay, so it runs before the 500 ms task below, which needs
        // EXCLUDED_PACKAGES loaded before it marks excluded apps.
        new Handler().post(()->{
            processDialog = new ProgressDialog(requireActivity());//create process dialog
            processDialog.setMessage("Loading...");
            processDialog.setCancelable(false);
            processDialog.show();

            EXCLUDED_PACKAGES=getExcludedAppPackages(requireContext());
        });

        new Handler().postDelayed(()->{
            RecyclerView recyclerView = ExcludeAppsFragmentView.findViewById(R.id.apps_recycler_view);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);
            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
            recyclerView.setLayoutManager(layoutManager);
            // load installed apps into the lists
            setInstalledAppsList();
            // Blocked items never change the list. For other items, the excluded flag is read when
            // the callback fires: true adds the name and false removes one occurrence. Repeated
            // adds are later merged by the HashSet on save.
            appsListRVAdapter = new ApplicationsRvAdapter(requireContext(), AllInstalledApps,(position, object) -> {
                if(!object.isBlocked()) {
                    if (object.isExcluded()) EXCLUDED_PACKAGES.add(object.getPackageName());
                    else EXCLUDED_PACKAGES.remove(object.getPackageName());
                }
            });
            // Replaces the linear manager set above with a 4-column grid before the adapter is
            // attached.
            layoutManager = new GridLayoutManager(getActivity(), 4);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(appsListRVAdapter);

            initSearchEngine();

            // The loading dialog stays up one second after the list is built.
            new Handler().postDelayed(()-> processDialog.dismiss(),1000);
        },500);


    }


    // initialize search engine to search for applications
    private void initSearchEngine() {
        // set search actions
        searchBox.setOnKeyListener((v, keyCode, event) -> {
            // Only the Enter key-down is consumed here. Text shorter than 2 characters restores
            // the full list, while the search icon always filters, and an empty query matches
            // every app because contains("") is true.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        DeviceUtils.hideKeyboard(requireActivity());
                        if(searchBox.getText().toString().length() < 2){
                            appsListRVAdapter.changeDataSet(AllInstalledApps);
                        }else{
                            searchFor(searchBox.getText().toString().toLowerCase(Locale.ROOT));
                        }
                        return true;
                }
            }
            return false;
        });

        // on search btn click
        ExcludeAppsFragmentView.findViewById(R.id.apps_iv_search).setOnClickListener(v -> {
            DeviceUtils.hideKeyboard(requireActivity());
            searchFor(searchBox.getText().toString().toLowerCase(Locale.ROOT));
        });
    }

    // search for any App in the list
    private void searchFor(String title){
        ArrayList<ApplicationsItemListModel> newApps = new ArrayList<>();
        for(int i=0; i< AllInstalledApps.size(); i++){
            // A case-insensitive substring match on the app label; the query is lowercased by the
            // callers with the same Locale.ROOT.
            if(AllInstalledApps.get(i).getName().toLowerCase(Locale.ROOT).contains(title)){
                newApps.add(AllInstalledApps.get(i));
            }
        }
        appsListRVAdapter.changeDataSet(newApps);
    }



    // establish installed app list
    private void setInstalledAppsList() {
      // Loading each label and icon here runs on the main thread for every installed package.
      List<PackageInfo>  list =requireContext().getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < list.size(); i++) {
            PackageInfo packageInfo = list.get(i);

            final String name = packageInfo.applicationInfo.loadLabel(requireContext().getPackageManager()).toString();
            final Drawable icon = packageInfo.applicationInfo.loadIcon(requireContext().getPackageManager());
            final String packageName = packageInfo.applicationInfo.packageName;

            // This one package name is left out of the list entirely.
            if ("com.tvpn.tgroup.app".equals(packageInfo.applicationInfo.packageName))
                continue;

            // Remotely blocked apps are created with both flags true and go into the non-excluded
            // list; the adapter callback ignores them.
            if(BlockedAppsUtils.REMOTE_BLOCKED_APPS.contains(packageName)) {
                InstalledAppsList.add(new ApplicationsItemListModel(name, packageName, icon, true,true));
                continue;
            }

            if (EXCLUDED_PACKAGES != null) {
                if (EXCLUDED_PACKAGES.contains(packageName)) {
                    ExcludedInstalledAppsList.add(new ApplicationsItemListModel(name, packageName, icon, true,false));
                    Log.e("add ex", packageName);
                } else {
                    InstalledAppsList.add(new ApplicationsItemListModel(name, packageName, icon, false,false));
                }
            } else {
                InstalledAppsList.add(new ApplicationsItemListModel(name, packageName, icon, false,false));
            }
        }

        // Excluded apps are added first, so they appear at the top of the grid, followed by all
        // others.
        AllInstalledApps.addAll(ExcludedInstalledAppsList);
        AllInstalledApps.addAll(InstalledAppsList);
    }

}
