package com.fenmelin.pl.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fenmelin.pl.GlobalDebugSetting;
import com.fenmelin.pl.service.IRemoteService;

/**
 * Starts and binds the remote service, registers the callback on each connection and hands the
 * bound interface to ClientMain.
 */
public class ServiceConnManage {
	private static final boolean D = GlobalDebugSetting.bDebug;
	private Activity mainActivity = null;
	private ClientMain clientMain = null;

	/**
	 * Holds what bindService() returned, i.e. whether binding was accepted, not whether
	 * onServiceConnected has run.
	 */
	public boolean bConnected = false;

	private IRemoteService mService; // 연결한 서비스 객체 (예: 클라이언트에서 서비스로 명령을 내릴 때는 이 객체를 통해서 명령을 내린다)
	private IRemoteServiceCallback mCallback;

	/* 생성 시 액티비티, ClientMain, 서비스, 콜백 객체를 넘겨 받는다. */
	public ServiceConnManage(Activity aMainActivity, ClientMain aClientMain,
			IRemoteService aService, IRemoteServiceCallback aCallback) {
		mainActivity = aMainActivity;
		clientMain = aClientMain;
		mCallback = aCallback;
		mService = aService;
	}

	// 서비스 연결해서 서비스 객체를 생성한다.
	private ServiceConnection mConnection = new ServiceConnection() {
		/**서비스로 부터 서비스 객체를 받아서(onBind()리턴 값) 변수에 저장, 또한 콜백함수를 설정한다.**/
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			if (D) Log.i("pl", "client: onServiceConnected s");
			mService = IRemoteService.Stub.asInterface(iservice);
			// 서비스가 사라졌다가 부활한 경우에 ClientMain에서 서비스객체의 주소가 바뀌는데 이럴때는 (use)메소드를 사용하지 않고 직접 다시 서비스 객체를 넘겨줌.
			clientMain.setServiceByCallback(mService);

			try {
				// Registered again on every connection, so a restarted service also receives the
				// callback.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (D) Log.i("pl", "client: onServiceConnected e");
		}

		public void onServiceDisconnected(ComponentName className) {
			// 예기치 않게 서비스가 종료되어서 연결이 파괴되었을 때 호출된다. 그러나 unbindService()에 의해서 명시적으로 파괴되었을 때는 호출되지 않는다.
			// 서비스 객체를 초기화한다. 바인딩은 남아서 서비스가 부활하면 다시 연결되므로 bConnected 는 그대로 둔다.
			if (D) Log.e("pl", "client: onServiceDisconnected s");
			mService = null;
		}
	};

	// 이 앱의 서비스를 가리키는 인텐트 (암시적 서비스 인텐트는 패키지가 있어야 한다)
	private Intent serviceIntent() {
		return new Intent(IRemoteService.class.getName()).setPackage(mainActivity.getPackageName());
	}

	// 서비스 바인드
	public boolean bindService() {
		// 바인드 전에 서비스 시작(이전 서비스 죽었을 경우 살려줌)
		mainActivity.startService(serviceIntent());
		// 서비스 바인드
		bConnected = mainActivity.bindService(serviceIntent(), mConnection, Context.BIND_AUTO_CREATE);
		return bConnected;
	}

	/* 서비스 언바인드 */
	public void unbindService() {
		// Unbinding a connection that is not bound throws IllegalArgumentException, hence the
		// guard.
		if (bConnected)
			mainActivity.unbindService(mConnection);
		bConnected = false;
	}

	/* 서비스 종료 */
	public boolean stopService() {
		// A service that is both started and bound keeps running until it is unbound as well as
		// stopped, so unbinding comes first.
		unbindService();
		return mainActivity.stopService(serviceIntent());
	}
}
