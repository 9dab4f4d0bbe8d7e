/*
 * Shows an account information screen. onCreateView nests account_layout inside the base
 * fragment's fragLayout. onActivityCreated then fills in user name, sport, free storage, build
 * version and network state from the session and BuildConfig. The network label is kept in a field
 * so connectivityChanged can refresh it when connectivity changes. onStart reports the screen name
 * before the base start runs.
 */
package com.zalreza.android.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.android.BuildConfig;
import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.core.ZalreZa;

import java.util.Locale;

public class AccountViewFragment extends ViewFragment {
    private TextView network;

    public AccountViewFragment(ZalreZa zalreza, HomeScreenActivity activity) {
        super(zalreza, activity, "AccountView", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.account_layout, container, false);
        // The base view v is returned, not layout, because the inflated account layout lives
        // inside fragLayout.
        fragLayout.addView(layout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();

        // The labels can only be filled once a view exists. Without one, nothing is set here.
        if (v != null) {
            TextView username = v.findViewById(R.id.username_text);
            TextView sport = v.findViewById(R.id.sport_text);
            this.network = v.findViewById(R.id.network_text);
            TextView version = v.findViewById(R.id.version_text);
            TextView storage = v.findViewById(R.id.storage_text);

            username.setText(this.zalreza.session.user.fullName());
            sport.setText(this.zalreza.session.sport.name);
            // The values are divided by 1024 << 20 (1,073,741,824), which reads them as byte
            // counts. For example, 5,368,709,120 free bytes shows as "5.0 Gb". Locale.US keeps the
            // decimal separator a dot.
            storage.setText(String.format(
                    Locale.US, "%.1f Gb of %.1f Gb free",
                    this.zalreza.getFreeSpace() / (float) (1024 << 20),
                    this.zalreza.getTotalSpace() / (float) (1024 << 20)));

            // Version name and code are shown as "V 1.7.0 (90)".
            version.setText(String.format(Locale.US, "V %s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

            updateNetworkStatus();
        }
    }

    private void updateNetworkStatus() {
        // The text comes from the navigator, so this label only mirrors whatever status the
        // navigator reports.
        network.setText(navigator.getNetworkText());
    }

    @Override
    public void connectivityChanged(boolean networkActive) {
        // The label is refreshed first, and then the base class gets the change.
        updateNetworkStatus();
        super.connectivityChanged(networkActive);
    }

    @Override
    public void onStart() {
        this.zalreza.enteredScreen(this.activity, "Account info");
        super.onStart();
    }
}
