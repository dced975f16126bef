package com.mm.neopanicguard.neopg.registrationv2.settings.settings;

import android.os.Bundle;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.BaseActivity;

/**
 * Hosts the app settings screen (Settings2Fragment). Being a BaseActivity, it gives the fragment
 * the mandown service start and stop it calls. Start it as SettingsActivity_.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts2);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, Settings2Fragment.newInstance())
                    .commit();
        }
    }
}
