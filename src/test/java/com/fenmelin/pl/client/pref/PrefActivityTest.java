/*
 * Robolectric test of the settings screen, opened from the main screen's settingRL touch. A helper
 * clicks a list row, takes the newest dialog and moves its seek bar. The test checks that OK saves
 * the value and Cancel saves nothing. It then checks that AlarmActivity uses the saved volume.
 */
package com.fenmelin.pl.client.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmelin.R;
import com.fenmelin.pl.AppHost;
import com.fenmelin.pl.PreventLostActivity;
import com.fenmelin.pl.client.alarm.AlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

	// 설정 화면 목록의 position 번째 줄을 눌러 SeekBarDialogPref 의 대화상자를 연다.
	private static AlertDialog openSeekBarDialog(PrefActivity pref, int position, int value) {
		// Clicking the row opens the seek bar dialog, which ShadowDialog then returns as the
		// latest dialog.
		shadowOf(pref.getListView()).performItemClick(position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.pd_seekbar)).setProgress(value);
		// The pd_val label must follow the seek bar at once, before any button is pressed.
		assertEquals(String.valueOf(value), ((TextView) dialog.findViewById(R.id.pd_val)).getText().toString());
		return dialog;
	}

	@Test
	public void seekBarOkStoresTheVolumeThatTheAlarmUsesAndCancelStoresNothing() {
		AppHost.bindRealService();
		PreventLostActivity main = AppHost.launchMain();
		AppHost.touch(main, R.id.settingRL);
		// The started intent is reused to build PrefActivity, so the screen is opened the way the
		// main screen opens it.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), open.getComponent().getClassName());
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class, open).setup().get();
		for (String key : new String[]{"AlarmMessage", "AlarmVolume1", "AlarmVolume", "MaxAlarmTime", "bVibrateCheck", "bPingSend"})
			assertNotNull(key, pref.findPreference(key));

		// 0 경보 분류, 1 메시지, 2 처음 음량, 3 음량, 4 최대 경보 시간
		openSeekBarDialog(pref, 3, 9).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Cancelling the 5 must leave MaxAlarmTime at 10, as asserted below.
		openSeekBarDialog(pref, 4, 5).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pref);
		assertEquals(9, prefs.getInt("AlarmVolume", -1));
		assertEquals(10, prefs.getInt("MaxAlarmTime", -1));

		// After 10 s the alarm moves the stream to AlarmVolume, so a music volume of 9 proves the
		// saved 9 reached the alarm.
		Robolectric.buildActivity(AlarmActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AudioManager audio = (AudioManager) pref.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
