/*
 * Shows a dialog with a seek bar limited to 0–10 and a label that echoes its position. The
 * starting value is the integer stored under this preference's key in the default shared
 * preferences, or 3 when nothing is stored. The dialog view and listener are rebuilt each time the
 * dialog opens. The chosen value is written back only when the positive button is pressed.
 */
package com.fenmelin.pl.client.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmelin.R;

public class SeekBarDialogPref extends DialogPreference {
	
	int curVal;
	Context mContext;
	LinearLayout layout;
	SeekBar seekBar;
	SharedPreferences prefs;
	TextView textView;
	
	public SeekBarDialogPref( Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
	}
	
	@Override
	protected View onCreateDialogView(){
					
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) li.inflate(R.layout.seekbar_dlg, null);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// Defaults to 3 when the key has never been saved. prefs is kept in a field because
		// onClick reuses it to write.
		curVal = prefs.getInt(getKey(),3);
		
		seekBar = layout.findViewById(R.id.pd_seekbar);
		// Max is set before progress, so a stored value from 0 to 10 shows at its own position on
		// the bar.
		seekBar.setMax(10);
		textView = layout.findViewById(R.id.pd_val);		
		textView.setText(curVal+"");
		seekBar.setProgress(curVal);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows every move, including the setProgress call above, so it always
				// shows the bar's current position.
				textView.setText( progress+"");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}});
				
		return layout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button saves; cancel or dismiss leaves the stored value as it was.
		// commit writes synchronously.
		if(which == DialogInterface.BUTTON1){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(getKey(), seekBar.getProgress());
			editor.commit();
		}
	}
	
}
