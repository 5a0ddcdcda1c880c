package com.fenmelin.pl.client;

import android.os.RemoteException;
import android.util.Log;

import com.fenmelin.pl.GlobalDebugSetting;
import com.fenmelin.pl.PreventLostActivity;
import com.fenmelin.pl.service.IRemoteService;

/**
 * Client-side facade over the remote service. The activity calls these methods, and service
 * callbacks are forwarded back to the activity.
 */
public class ClientMain {
	private static final boolean D = GlobalDebugSetting.bDebug;

	private PreventLostActivity mActivity;

	private ServiceConnManage SCM; // 서비스 관련 매니저 class

	/**
	 * Null until the service connects and ServiceConnManage assigns it through
	 * setServiceByCallback. Calls made before that throw on null, and the catch blocks only print
	 * the trace.
	 */
	private IRemoteService mService = null;


	// 콜백
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		@Override
		public void connectedSomeone(String someone) throws RemoteException {
			mActivity.cbSomeoneConnected(someone);
		}

		@Override
		public void disconnected() throws RemoteException {
			mActivity.cbDisconnected();
		}

		@Override
		public void unableToConnect() throws RemoteException {
			mActivity.cbUnableToConnect();
		}
	};

	public void setHeadsetMode(boolean bSet) {
		try {
			mService.setScoObserve(bSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setBthServer(boolean bSet) {
		try {
			if (bSet)
				mService.startServer();
			else
				mService.stopServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void bthConnectTo(String mac) {
		try {
			mService.connectTo(mac, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void bthConnDisconnect() {
		try {
			mService.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 생성자 액티비티를 생성자로 받아옴 */
	public ClientMain(PreventLostActivity aMainActivity) {
		if (D) Log.i("pl", "ClientMain()");
		mActivity = aMainActivity;
		// mService is still null here, so ServiceConnManage keeps its own reference and passes the
		// connected one back later.
		SCM = new ServiceConnManage(mActivity, this, mService, mCallback);
	}

	public boolean init() {
		if (D) Log.i("pl", "init()");

		// 서비스를 켜고 바인드 연결
		SCM.bindService();

		return true;
	}

	// 클라이언트 종료시 서비스와의 연결을 해제한다.
	public void unbind() {
		SCM.unbindService();
	}

	public void stopService() {
		SCM.stopService();
	}

	// 서비스 접속시 서비스로부터 서비스 전달받는 메소드.
	public void setServiceByCallback(IRemoteService aService) {
		mService = aService;
	}
}
