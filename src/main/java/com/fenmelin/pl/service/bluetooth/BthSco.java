/*
 * Watches Bluetooth headset state broadcasts and relays a disconnect to the caller's Handler as
 * MESSAGE_SCO_DISCONNECT. It also probes for a headset by toggling SCO audio and listening for an
 * SCO state broadcast. startObserve and stopObserve work as a pair, and bRegistered stops the
 * headset receiver from being registered or unregistered twice. The probe shares checkMode,
 * isBluetoothHeadsetConnected and pd between scoCheckReceiver and the tasks posted on handler, and
 * the receiver counts a broadcast only while checkMode is true.
 */
package com.fenmelin.pl.service.bluetooth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.fenmelin.pl.GlobalDebugSetting;

public class BthSco {
	public static final int MESSAGE_SCO_DISCONNECT = -1;

	private static final boolean D = GlobalDebugSetting.bDebug;

	private ProgressDialog pd;

	private Context mContext;
	private Handler mCBHandler;	//sco disconnect 콜백 핸들러

	private boolean isBluetoothHeadsetConnected = false;
	private boolean bChecking = true;
	private boolean bRegistered = false;

	private AudioManager am;

	/////////////////블루투스 헤드셋 연결 장치 유무//////////////////
	private BroadcastReceiver bthHeadsetListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (D)Log.i("sco", "brdRcv : " + intent.getExtras().toString());
			// A missing extra defaults to 2, which matches no case; only state 0 sends the
			// disconnect message.
			int status = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 2);
			switch(status){
				case 0:
					if (D)Log.w("sco", "SCO 연결끊김 감지");
					if (mCBHandler != null) {
						mCBHandler.sendEmptyMessage(MESSAGE_SCO_DISCONNECT);
					}
					break;
			}
		}
	};
	/////////////////블루투스 헤드셋 연결 장치 유무//////////////////

	private boolean beforeScoStatus;	//SCO(HFP) 변경 전 상태
	//핸들러로 2초뒤에 SCO 브로드캐스트가 왔는지 확인한다
	private boolean checkMode = true;
	/**
	 * aCBHandler may be null, and then a detected disconnect is only logged.
	 */
	public BthSco(Context aContext, Handler aCBHandler) {	//생성자
		mContext = aContext;
		mCBHandler = aCBHandler;
		am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);	//audio 매니저 얻어오기
	}

	public void startObserve() {	//SCO 옵져버 시작
		if (!bRegistered) {
			registerReceiver();	//bth 헤드셋 리시버 등록
			bRegistered = true;
		} else {
			if (D)Log.e("pl", "sco: register but already registered");
		}
	}

	public void stopObserve() {	//SCO 옵져버 종료
		if (bRegistered) {
			unregisterReceiver();	//bth 헤드셋 리시버 등록해제
			bRegistered = false;
		} else {
			if (D)Log.e("pl", "sco: unregister but already unregistered");
		}
	}

	public void setCheckMode(boolean aChecking) {	//블루투스 헤드셋 연결 확인 플래그 설정
		bChecking = aChecking;
	}

	public void progressTest() {	//프로그레스 프롬프트를 출력한다
		pd = new ProgressDialog(mContext);
		pd.setTitle("잠시만 기다려 주세요");
		pd.setMessage("헤드셋 감지중...");
		pd.show();
	}
	private void registerReceiver() {	//bth 헤드셋 리시버 등록
		mContext.registerReceiver(bthHeadsetListener, new IntentFilter(
				"android.bluetooth.headset.action.STATE_CHANGED"));
	}

	private void unregisterReceiver() {	//bth 헤드셋 리시버 등록해제
		mContext.unregisterReceiver(bthHeadsetListener);
	}

	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper, and the
	 * probe's delayed tasks run on that thread.
	 */
	private Handler handler = new Handler();

	private BroadcastReceiver scoCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (D)Log.i("sco", "scoCheckReceiver " + intent.getExtras().toString());
			int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);

			switch (status) {
				case AudioManager.SCO_AUDIO_STATE_ERROR:
					if (D)Log.i("sco", "SCO_AUDIO_STATE_ERROR");
					break;
				case AudioManager.SCO_AUDIO_STATE_CONNECTED:
					if (D)Log.i("sco", "SCO_AUDIO_STATE_CONNECTED");
					break;
				case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
					if (D)Log.i("sco", "SCO_AUDIO_STATE_DISCONNECTED");
					break;
			}

			// Only the first broadcast inside the window sets the flag. Any state value counts,
			// because the switch above only logs it.
			if (checkMode) {
				checkMode = false;
				isBluetoothHeadsetConnected = true;
				if (D)Log.w("sco", "!!!" + isBluetoothHeadsetConnected);
			}
		}
	};

	private void registerCheckReceiver() {
		mContext.registerReceiver(scoCheckReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
	}

	private void unregisterCheckReceiver() {
		mContext.unregisterReceiver(scoCheckReceiver);
	}

	private boolean checkBluetoothHeadset(long aDelay) {
		beforeScoStatus = am.isBluetoothScoOn();
		if (D)Log.i("sco", "sco cur state : " + beforeScoStatus);

		pd = new ProgressDialog(mContext);
		pd.setTitle("잠시만 기다려 주세요");
		pd.setMessage("헤드셋 감지중...");
		pd.setCancelable(false);
		pd.show();

		// The window is closed before registering, so a broadcast that arrives right after
		// registration is ignored until the 200 ms task opens it.
		isBluetoothHeadsetConnected = false;
		checkMode = false;
		registerCheckReceiver();

		// At 200 ms the window opens and SCO is switched to the opposite of its current state,
		// which the receiver should then see as a broadcast.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkMode = true;
				checkScoOnOff();
			}
		}, 200);

		// At 2000 ms the window closes and the receiver is removed. If a broadcast arrived, SCO is
		// switched again to undo the 200 ms toggle.
		handler.postDelayed(new Runnable() {
			public void run() {
				pd.dismiss();
				checkMode = false;
				unregisterCheckReceiver();
				if (isBluetoothHeadsetConnected)
					checkScoOnOff();
				if (D)Log.i("sco", "***:" + isBluetoothHeadsetConnected);
			}
		}, 2000);	//2초 뒤에 실행 할 내용 (원복)

		// Both tasks have the same 2000 ms delay, and this one is posted second on the same
		// Handler, so it runs after the task above and sees the final flag.
		handler.postDelayed(new Runnable() {	//2초 뒤에 실행 할 내용 (결론)
			@Override
			public void run() {
				if (isBluetoothHeadsetConnected) {
					pd.dismiss();
					Toast.makeText(mContext, "bluetooth 헤드셋 감지 성공", Toast.LENGTH_LONG).show();
				} else {
					new AlertDialog.Builder(mContext)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle("헤드셋을 감지하지 못했습니다")
							.setMessage(
									"블루투스헤드셋 연결을 확인하여 주세요.\n"
											+ " 헤드셋이 연결되어 있지만 일시적으로 감지 못하였을 수도 있습니다.\n"
											+ " 이 경고를 앞으로 보지 않으시려면 설정에서 변경하실 수 있습니다.")
							.setNeutralButton("닫기", null).show();
				}
			}
		}, 2000);
		// The outcome reaches the user through the toast or the alert, not through this return
		// value.
		return true;
	}
	/**
	 * Reads the current SCO state and requests the opposite. For example, with SCO off it calls
	 * startBluetoothSco.
	 */
	private void checkScoOnOff() {
		beforeScoStatus = am.isBluetoothScoOn();
		if (D)Log.i("sco", "sco cur state : " + beforeScoStatus);

		if (beforeScoStatus) {
			if (D)Log.i("sco", "sco stop");
			am.stopBluetoothSco();
		} else {
			if (D)Log.i("sco", "sco start");
			am.startBluetoothSco();
		}
	}
}
