/*
 * Lists free servers from AppConfigs.FREE_SERVERS_LIST in a RecyclerView whose adapter also pings
 * them, and filters the list as the user types. Picking a server other than
 * ServersUtils.SELECTED_SERVER saves it, replaces the static selection and notifies the static
 * changeServerListener. Any pick then swaps in a new HomeFragment. Pinging is stopped both on the
 * back icon and in onDetach.
 */
package top.dramerel.app.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.json.JSONArray;

import top.dramerel.app.R;
import top.dramerel.app.adapters.ServersRvAdapter;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.interfaces.ChangeServerListener;
import top.dramerel.app.utils.AppConfigs;
import top.dramerel.app.utils.PreferencesUtils;
import top.dramerel.app.utils.ServersUtils;

public class ServersFragment extends Fragment {

    public static final String FRAGMENT_NAME="ServersFragment";


    // fragment variables
    private View ServersFragmentView;


    // other variables
    private EditText EtSearch;
    private ChangeFragmentListener changeFragmentListener;
    private ServersRvAdapter serversRvAdapter;

    /**
     * Static, so it outlives instances of this fragment; it may be null, and it is checked before
     * use.
     */
    private static ChangeServerListener changeServerListener;

    public static void setChangeServerListener(ChangeServerListener listener) {
        changeServerListener=listener;
    }



    @Override
    public void onDetach() {
        // Relies on the adapter created in onCreateView, so a fragment detached before its view
        // was built would hit a null adapter here.
        serversRvAdapter.stopPinging();
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ServersFragmentView=inflater.inflate(R.layout.fragment_servers, container, false);

        initVariables();

        return ServersFragmentView;
    }

    private void initVariables() {
        // The host activity must implement ChangeFragmentListener, or this cast throws.
        changeFragmentListener=(ChangeFragmentListener) requireActivity();

        // back iv
        ServersFragmentView.findViewById(R.id.servers_iv_back).setOnClickListener(v -> {
            serversRvAdapter.stopPinging();
            changeFragmentListener.backFragment();
        });

        // searchEt
        EtSearch=ServersFragmentView.findViewById(R.id.servers_et_search);

        // configure servers recycler view
        RecyclerView recyclerView = ServersFragmentView.findViewById(R.id.server_recycler_view);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);

        serversRvAdapter=new ServersRvAdapter(requireContext(), requireActivity(), AppConfigs.FREE_SERVERS_LIST, (position, object) -> {
            // This is a reference comparison, not content equality. Filtering reuses the same
            // JSONObject instances, so re-picking the current server from a filtered list is still
            // seen as unchanged.
            if(object != ServersUtils.SELECTED_SERVER){// change selected server
                // save server in preferences
                PreferencesUtils.saveServer(object);
                // update the static server to the selected one
                ServersUtils.SELECTED_SERVER=object;
                // notify about the server change
                if(changeServerListener!=null)
                    changeServerListener.onChangedServer();
            }
            // return again to home
            changeFragmentListener.changeFragment(this,new HomeFragment(),"HomeFragment",true);
        });
        recyclerView.setAdapter(serversRvAdapter);

        initSearchEngine();
    }

    // search engine
    private void initSearchEngine() {
        EtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fewer than 2 characters restores the full list; for example, "g" shows every
                // server, while "ge" filters to titles containing "ge".
                if(charSequence.length() < 2){
                    serversRvAdapter.changeDataSet(AppConfigs.FREE_SERVERS_LIST);
                }else{
                    searchFor(charSequence.toString().toLowerCase(Locale.ROOT));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    // search for a result in servers array list
    private void searchFor(String strData) {
        // The new array holds the same JSONObject instances as FREE_SERVERS_LIST, so the selection
        // comparison in the adapter callback still works on filtered results.
        JSONArray newArrayList = new JSONArray();

        for(int i=0; i<AppConfigs.FREE_SERVERS_LIST.length(); i++){
            try {
                // An entry without "vpn_server_en_title" throws and is skipped by the catch, so it
                // never appears in search results.
                if(AppConfigs.FREE_SERVERS_LIST.getJSONObject(i).getString("vpn_server_en_title").toLowerCase(Locale.ROOT).contains(strData.toLowerCase(Locale.ROOT)))
                    newArrayList.put(AppConfigs.FREE_SERVERS_LIST.getJSONObject(i));
            }catch (Exception ignore) { }
        }
        serversRvAdapter.changeDataSet(newArrayList);
    }

}
