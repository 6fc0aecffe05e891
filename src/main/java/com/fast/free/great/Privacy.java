/*
 * Consent screen shown on first launch. Accepting opens UserInfo and finishes this activity, so
 * pressing back in UserInfo does not return here. The link text opens the term_of_services_link
 * URL from AppConfig in a viewer app.
 */
package com.fast.free.great;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fast.free.util.AppConfig;
import com.tvpn.tgroup.app.R;

public class Privacy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);

        final Button accept_btn = findViewById(R.id.accept_btn);
        accept_btn.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), UserInfo.class);
            startActivity(intent);
            finish();
        });

        TextView private_link = findViewById(R.id.privacy_link);
        private_link.setOnClickListener(v -> {
            AppConfig appConfig = new AppConfig(getApplicationContext());
            // UserInfo's help menu item reads this same key, so both open the same link.
            String link = appConfig.getAppString("term_of_services_link");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
