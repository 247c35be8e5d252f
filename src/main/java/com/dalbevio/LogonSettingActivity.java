/*
 * Shows the logon settings from R.xml.logon_settings and keeps GlobalData.SERVER_URL in step with
 * the "server_url_pref" entry.
 */
package com.dalbevio;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class LogonSettingActivity extends PreferenceActivity
{
	private static final String TAG = "LogonSetting";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.addPreferencesFromResource(R.xml.logon_settings);
		
		EditTextPreference pref = (EditTextPreference)this.getPreferenceScreen().findPreference("server_url_pref");
		PreferenceManager.getDefaultSharedPreferences(this);
		
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Runs only when the value changes; onCreate does not copy a URL that is already
				// stored. Returning true lets the preference save the new value.
				GlobalData.SERVER_URL = (String)newValue;
				Log.i(TAG, "New SERVER_URL=" + GlobalData.SERVER_URL);
				return true;
			}
		});
	}
}
