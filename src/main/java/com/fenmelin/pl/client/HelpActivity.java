/*
 * Shows the static help layout and nothing else; it holds no state and returns no result.
 */
package com.fenmelin.pl.client;

import android.app.Activity;
import android.os.Bundle;

import com.fenmelin.R;

/**
 * Help screen: shows R.layout.help.
 */
public class HelpActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
