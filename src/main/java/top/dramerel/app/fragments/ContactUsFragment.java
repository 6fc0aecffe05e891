/*
 * Collects a feedback form made of five issue checkboxes, a comment and an email, and sends it
 * through ApiMethods.setUserContact. A non-cancelable progress dialog covers the request. When the
 * listener is called, the dialog closes, a thank-you toast appears and the fragment goes back
 * through the host's ChangeFragmentListener.
 */
package top.dramerel.app.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import top.dramerel.app.R;
import top.dramerel.app.api.ApiMethods;
import top.dramerel.app.interfaces.ChangeFragmentListener;
import top.dramerel.app.network.HTTPRequestListener;
import top.dramerel.app.network.HttpResponseWrapper;

public class ContactUsFragment extends Fragment {

    public static final String FRAGMENT_NAME = "ContactUsFragment";

    // fragment variables
    private View ContactUsFragmentView;

    // other variables
    private ChangeFragmentListener changeFragmentListener;


    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ContactUsFragmentView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // Must run after inflation, because all view lookups use ContactUsFragmentView.
        initVariables();

        return ContactUsFragmentView;
    }

    private void initVariables() {
        // The host activity must implement ChangeFragmentListener, or this cast throws.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();

        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Sending Information...");
        // The dialog cannot be dismissed by the user; only the response callback closes it.
        progressDialog.setCancelable(false);


        ContactUsFragmentView.findViewById(R.id.arrow_back).setOnClickListener(v -> {
            changeFragmentListener.backFragment();
        });

        CheckBox chAds = ContactUsFragmentView.findViewById(R.id.fcu_ch_ads);
        CheckBox chSpeed = ContactUsFragmentView.findViewById(R.id.fcu_ch_speed);
        CheckBox chConnection = ContactUsFragmentView.findViewById(R.id.fcu_ch_connection);
        CheckBox chCrash = ContactUsFragmentView.findViewById(R.id.fcu_ch_crash);
        CheckBox chServers = ContactUsFragmentView.findViewById(R.id.fcu_ch_servers);

        EditText etComment = ContactUsFragmentView.findViewById(R.id.fcu_et_suggestion);
        EditText etEmail = ContactUsFragmentView.findViewById(R.id.fcu_et_email);

        // Checkbox states and text are read at the moment of the tap, and each tap sends a new
        // request.
        ContactUsFragmentView.findViewById(R.id.fcu_btn_send).setOnClickListener(v -> {
            progressDialog.show();
            // Arguments follow setUserContact's parameters: speed, connection, ads, servers, then
            // crash as the application issue. This is not the order the checkboxes are looked up.
            ApiMethods.setUserContact(requireActivity(),
                   chSpeed.isChecked(),
                        chConnection.isChecked(),
                        chAds.isChecked(),
                        chServers.isChecked(),
                        chCrash.isChecked(),
                        etComment.getText().toString(),
                        etEmail.getText().toString(),
                    new HTTPRequestListener() {
                        @Override
                        public void httpRequestResponse(HttpResponseWrapper httpResponseWrapper) {
                            // The response wrapper is not inspected, so every callback dismisses
                            // the dialog, shows the same toast and navigates back.
                            progressDialog.dismiss();
                            Toast.makeText(requireContext(),"Information has been sent. Your submitted content will be used to improve the performance of the application. Thankful",Toast.LENGTH_LONG).show();
                            changeFragmentListener.backFragment();

                        }
                    });
        });

    }

}
