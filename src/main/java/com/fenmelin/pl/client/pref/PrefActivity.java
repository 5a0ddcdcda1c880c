/*
 * Shows the settings screen inflated from R.layout.pref; the framework stores each change in the
 * default shared preferences under the keys declared there.
 */
package com.fenmelin.pl.client.pref;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenmelin.R;

/**
 * Settings screen. R.layout.pref is the preference screen; its keys are the ones that
 * PreventLostActivity.initPref writes.
 */
public class PrefActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.pref);
	}
}
