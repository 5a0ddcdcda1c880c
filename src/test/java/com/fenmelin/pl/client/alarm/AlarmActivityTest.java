/*
 * Robolectric tests for the alarm path, from the headset watch in the service to the ringing
 * screen. A headset state broadcast, sent while the service watches and the main screen is on top,
 * must start AlarmActivity only once. AlarmActivity reads its message, volumes, time limit and
 * vibration from the default SharedPreferences. It shows the message, plays the beep, vibrates and
 * raises the volume after a delay. It closes itself after the time limit, and the exit button
 * restores the earlier music volume.
 */
package com.fenmelin.pl.client.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fenmelin.R;
import com.fenmelin.pl.AppHost;
import com.fenmelin.pl.PreventLostActivity;
import com.fenmelin.pl.service.IRemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The headset watch starts the alarm, and the alarm screen rings. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

	/**
	 * Idling after the broadcast lets the receivers registered on the app run before the caller
	 * asserts anything.
	 */
	private static void headsetState(int state) {
		AppHost.app().sendBroadcast(new Intent("android.bluetooth.headset.action.STATE_CHANGED")
				.putExtra("android.bluetooth.headset.extra.STATE", state));
		AppHost.idle();
	}

	@Test
	public void headsetLostWhileWatchingStartsTheAlarmOnce() throws Exception {
		// Binding the real service and turning on SCO observation comes first; without it no
		// receiver reacts to the headset broadcasts below.
		IRemoteService.Stub.asInterface(AppHost.bindRealService().onBind(null)).setScoObserve(true);
		AppHost.setTopActivity(PreventLostActivity.class);

		// A state of 2 must not start the alarm; only the later state of 0 does.
		headsetState(2);
		assertFalse(AppHost.started(AlarmActivity.class));
		headsetState(0);
		assertTrue(AppHost.started(AlarmActivity.class));

		// With AlarmActivity already on top, a second state of 0 must not start another alarm,
		// which is the "once" in the test name.
		AppHost.setTopActivity(AlarmActivity.class);
		headsetState(0);
		assertFalse(AppHost.started(AlarmActivity.class));
	}

	@Test
	public void ringsWithTheSettingsAndClosesByItself() {
		// MaxAlarmTime 2 sets when the screen closes, and AlarmVolume 99 ends as the stream
		// maximum in the check below.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("AlarmMessage", "010-1234-5678")
				.putInt("AlarmVolume1", 4).putInt("AlarmVolume", 99).putInt("MaxAlarmTime", 2)
				.putBoolean("bVibrateCheck", true).commit();
		AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		assertEquals("010-1234-5678", ((TextView) alarm.findViewById(R.id.AlarmMessageTV)).getText().toString());
		Object alarmMgr = ReflectionHelpers.getField(alarm, "alarmMgr");
		assertTrue(shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(alarmMgr, "sound_pool")).wasResourcePlayed(R.raw.beep));
		Vibrator vibrator = (Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE);
		// A pattern of 2000 and 1000 ms is expected when bVibrateCheck is true.
		assertArrayEquals(new long[]{2000, 1000}, shadowOf(vibrator).getPattern());
		// Right after setup the stream holds AlarmVolume1, the first volume, not AlarmVolume.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Ten seconds in, the volume switches to AlarmVolume, which here lands on the stream
		// maximum.
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		looper.idleFor(Duration.ofSeconds(100));
		// At 110 s in total the screen is still open, and by 120 s it is finishing, so the close
		// falls between the two for MaxAlarmTime 2.
		assertFalse(alarm.isFinishing());
		looper.idleFor(Duration.ofSeconds(10));
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void exitButtonStopsTheAlarmAndGivesBackTheVolume() {
		AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
		// The value 2 is the volume before ringing, which the test expects back after exit.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
		AlarmActivity alarm = controller.get();
		Vibrator vibrator = (Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		alarm.findViewById(R.id.btExit).performClick();
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(alarm.isFinishing());

		// 10초가 지나기 전에 닫혀도 볼륨은 울리기 전 값으로 돌아가고 다시 오르지 않는다.
		controller.pause().stop().destroy();
		// Idling past the 10 s mark checks that the delayed volume raise does not fire after
		// destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
