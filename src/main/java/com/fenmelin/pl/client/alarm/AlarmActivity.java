package com.fenmelin.pl.client.alarm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenmelin.R;
import com.fenmelin.pl.GlobalDebugSetting;

/**
 * Full-screen alarm. It plays a looping sound, optionally vibrates, raises the volume after 10 s,
 * stops vibrating after 1 min and closes after MaxAlarmTime minutes, giving back the saved volume.
 */
public class AlarmActivity extends Activity {
	private final boolean D = GlobalDebugSetting.bDebug;

	private final String TAG = "alarmActivity";

	int alarmVolume1, alarmVolume;
	int originalVolume;
	int maxVolume;
	boolean bStartAlarm;
	boolean bVibrate;
	private AudioManager audioManager;
	private SharedPreferences prefs;
	private AlarmManager alarmMgr = null;
	private Handler hdl = new Handler();


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 타이틀바 삭제...
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 잠금 화면 위에 표시하고 화면을 켜고 유지함.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		);

		// Must come after requestWindowFeature(); requesting a window feature once content is set
		// throws.
		setContentView(R.layout.alarm_main);
		// This is this package's AlarmManager, not android.app.AlarmManager.
		alarmMgr = new AlarmManager(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// 종료버튼
		Button btn = findViewById(R.id.btExit);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmMgr.stopAlarm();
				finish();
			}
		});

		// 알람 메시지 매핑.
		TextView alarmMessageTV = findViewById(R.id.AlarmMessageTV);
		String message = prefs.getString("AlarmMessage", "a5d8w52371928");	// 'a5d8w52371928' 값은 프리퍼런스 값이 아니면 나오지 않는 값이기때문에 메시지 설정이 없었음을 판단하는 값임.
		if (!message.equals("a5d8w52371928"))
			alarmMessageTV.setText(message);

		// 진동여부 매핑.
		bVibrate = prefs.getBoolean("bVibrateCheck", true);

		// 알람볼륨과 최대로 가야할 볼륨 매핑.
		alarmVolume1 = prefs.getInt("AlarmVolume1", 10);
		// Defaults start at 10 and switch to 20 after 10 s. Both are clamped below, e.g. 20
		// becomes 15 when the music stream maximum is 15.
		alarmVolume = prefs.getInt("AlarmVolume", 20);

		// 알람설정 시간 매핑
		int maxAlarmTime = prefs.getInt("MaxAlarmTime", 1);

		// 퍼머넌트한 폰의 볼륨을 변경해야 하므로 오디오매니저 받아옴.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// 미리 볼륨 오리지널 값 저장
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// STREAM_MUSIC is the stream the SoundPool plays on, so these volumes govern the alarm
		// sound.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// 설정된 볼륨설정값이 사용자 폰의 최대값보다 크면 사용자 폰 최대 볼륨값으로 변경함.
		if (alarmVolume > maxVolume) alarmVolume = maxVolume;
		if (alarmVolume1 > maxVolume) alarmVolume1 = maxVolume;

		// 초기 볼륨 설정 (10초 후에 다시 변경함)
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , alarmVolume1, 0);

		// 일정시간후에 볼륨을 변경
		hdl.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 일정시간 경과 후 볼륨조절.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarmVolume, 0);
			}
		}, 10*1000);

		// 1분 후에 진동을 멈춘다.
		hdl.postDelayed(new Runnable() {
			@Override
			public void run() {
				alarmMgr.stopVibrate();
			}
		}, 1*60*1000);

		// 옵션으로 정해진 시간이 지나면 액티비티를 완전히 종료함.
		hdl.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs after maxAlarmTime*60*1000 ms, e.g. 60,000 ms for the default of 1, the
				// same moment vibration stops.
				finish();
			}
		}, maxAlarmTime*60*1000);

		if (D) Log.i(TAG, "onCreate() ed");
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sound starts on every resume and stops in onPause, so it plays only while the activity
		// is in the foreground. startAlarm ignores repeated calls.
		alarmMgr.startAlarm(bVibrate);	// 알람 울리기 시작...

		// 알람울리고있음을 표시해둠
		SharedPreferences.Editor edit = prefs.edit();
		// bAlarmActivityNow tracks the foreground state, and commit() stores it before returning.
		edit.putBoolean("bAlarmActivityNow",true);
		edit.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		alarmMgr.stopAlarm();

		// 알람이 더 이상 울리지 않음을 표시해둠
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("bAlarmActivityNow", false);
		edit.commit();

		if (D) Log.i(TAG, "onPause() ed");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopAlarm can run again after onPause has already called it.
		alarmMgr.stopAlarm();
		alarmMgr.release();
		// The pending volume raise must not run after the alarm has closed, so the saved volume stays.
		hdl.removeCallbacksAndMessages(null);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	}
}
