package com.dalbevio.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalbevio.GlobalData;
import com.dalbevio.R;

/**
 * Set the preference of this application.
 */
public class SocialraysPreferenceActivity extends PreferenceActivity {
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference screen is built from the socialrayspreference XML resource.
        addPreferencesFromResource(R.xml.socialrayspreference);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A changed server URL is used from the next request on, as on the logon settings.
        GlobalData.loadServerUrl(this);
    }
    
}
