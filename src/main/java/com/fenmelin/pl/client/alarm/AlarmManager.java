/*
 * Plays a looping beep and an optional vibration for the alarm screen, and stops them again. The
 * owning activity calls startAlarm on resume, stopAlarm on pause or close, and release last.
 * bStart keeps a second startAlarm from adding another stream until stopAlarm clears it.
 */
package com.fenmelin.pl.client.alarm;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import com.fenmelin.R;
import com.fenmelin.pl.GlobalDebugSetting;

public class AlarmManager {
	private static final boolean D = GlobalDebugSetting.bDebug;
	private Activity alarmActivity;
	private SoundPool sound_pool;
	private int sound_beep;
	private int streamId;
	private boolean bStart = false;
	private Vibrator vibrator;

	public AlarmManager(Activity aAlarmActivity) {
		alarmActivity = aAlarmActivity;
		sound_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		sound_beep = sound_pool.load(aAlarmActivity, R.raw.beep, 1); // 하나만 미리 로드.
		vibrator = (Vibrator) alarmActivity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	void startAlarm(boolean bVibrate) {

		if (!bStart)
			bStart = true;
		else
			return;

		// 무한 반복, 보통 속도(1.0)로 연주를 시작한다.
		streamId = sound_pool.play(sound_beep, 1, 1, 0, -1, 1f);

		// 재생이 실패하면 최대 3회 다시 시도한다.
		for (int i = 0; i < 3 && streamId == 0; i++) {
			// SoundPool.play returns 0 when it fails, for example while the sample is still
			// loading, so each retry waits 200 ms and can block the caller for up to 600 ms.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			streamId = sound_pool.play(sound_beep, 1, 1, 0, -1, 1f);
		}

		// The pattern waits 2 s, vibrates for 1 s, then repeats from index 0 until cancelled.
		if (bVibrate)
			vibrator.vibrate(new long[]{2000, 1000}, 0);

		if (D) Log.i("alarmActivity", "play sound");
	}

	public void stopVibrate() {
		vibrator.cancel();
	}

	void stopAlarm() {
		if (D) Log.e("alarmActivity", "stopAlarm()");
		sound_pool.stop(streamId);
		vibrator.cancel();
		bStart = false;
	}

	void release() {
		sound_pool.release();
	}
}
