/*
 * Keeps a service running while Bluetooth SCO observation or a Bluetooth connection is being
 * watched, and opens the alarm activity when either one is lost. Clients bind through the AIDL
 * stub to register one callback, connect, disconnect, and start or stop the server; the widget and
 * preference screen reach it by broadcast. BthManager and BthSco report back through handlers
 * created with the service. An optional ping loop and a timeout handler catch a link that goes
 * silent. The static flags bBthScoObserveNow and bBthConnObserveNow decide whether
 * stopServiceIfDoNothing lets the service stop.
 */
package com.fenmelin.pl.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenmelin.R;
import com.fenmelin.pl.GlobalDebugSetting;
import com.fenmelin.pl.PreventLostActivity;
import com.fenmelin.pl.client.IRemoteServiceCallback;
import com.fenmelin.pl.client.alarm.AlarmActivity;
import com.fenmelin.pl.service.bluetooth.BthManager;
import com.fenmelin.pl.service.bluetooth.BthSco;

import java.util.Calendar;
import java.util.List;

public class RemoteService extends Service {
	private static final boolean D = GlobalDebugSetting.bDebug;
	public static final int MESSAGE_STATE_CHANGE = 1; //블루투스 id 참고
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_SCO_DISCONNECT = -1;
	public static final int MESSAGE_LOST = 5;
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Static, so it outlives the service instance. It is filled from MESSAGE_DEVICE_NAME and
	 * handed to the client on connect.
	 */
	public static String mConnectedDeviceName = ""; 
	
	/**
	 * Ping period in milliseconds. The timeout waits twice this, 2000 ms, for the next "p".
	 */
	private long pingInterval = 1*1000; //1초
	private SharedPreferences prefs;
	private BthSco bthSco;
	private BthManager bthManager;
	/**
	 * Only one client callback is held. A later registration replaces the earlier one, and a null
	 * registration is ignored.
	 */
	private IRemoteServiceCallback cb;
	/**
	 * Volatile so a running PingThread sees when someoneConnected installs a newer thread, and
	 * leaves its loop.
	 */
	private volatile Thread pingThread;
	private boolean bPingSend = false;
	private boolean bNotification = true;
	
	
	public static Boolean bBthScoObserveNow = false; //블루투스 모니톨링 상태를 보고 있으므로 서비스가 죽으면 안되는 경우 여기서 알려준다.(kill 당하지 않기 위해서..)
	public static volatile Boolean bBthConnObserveNow = false; // 접속 후 서비스 죽이면 안되는 경우 알려준다.
		
	
	//--------- Broad Cast
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String type = intent.getExtras().getString("type");
        	if(D) Log.i("wid","service mReceiver receive "+intent.getExtras().toString());
        	if(type==null){
        		Log.e("wid","service mReceiver typeNull receive "+intent.getExtras().toString());
        	}else if(type.equals("widget")){
        		// Turning observation off may stop the whole service if no connection is being
        		// watched either.
        		boolean newState = intent.getExtras().getBoolean("checked");
        		if(D) Log.i("wid","service widget send broad cast receive newState: "+newState);
        		onSetScoObserve(newState);
        		if(newState) startForeground(3335);
        		else stopServiceIfDoNothing();
        	}else if(type.equals("pref")){
        		// This only rereads the notification flag, so the new setting applies from the
        		// next startForeground call.
        		synchronizeState();
        	}
            
        }
    };
	
	
	//-------- sensor handle
	private Handler sensorHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Calendar now = Calendar.getInstance();
			Log.e("sen", now.getTime().toLocaleString() +" alarm start " + msg.what+"3:conn 0:sco");
			switch(msg.what){
			// Only the SCO disconnect code is acted on. The alarm is raised whatever the
			// connection flag says.
			case MESSAGE_SCO_DISCONNECT:
				startAlarmActivity();
				break;
			}
		}
	};
	
	//-------- AIDL 공급자 (클라이언트가 부름)
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		public void registerCallback(IRemoteServiceCallback callback) {
			if (callback != null){
				cb = callback;
			} 
			if(D) Log.i("pl", "service: registerCallback");
		}
		
		public void unregisterCallback(IRemoteServiceCallback callback) {
			// Clears the callback whatever argument is passed.
			cb = null;
			if(D) Log.i("pl", "service: unregisterCallback");
		}
		
		public void setScoObserve(boolean bState){
			onSetScoObserve(bState);
		}
		
		public void connectTo(String address, boolean bSecure){
			// bSecure is not forwarded; BthManager.connect receives only the address.
			bthManager.connect(address);
			
		}
		
		public void disconnect(){
			// The flag is cleared first so that a MESSAGE_LOST arriving afterwards skips the alarm
			// and the ping loop ends.
			bBthConnObserveNow = false;
			// "bye" marks an orderly close. This service treats a received "bye" the same way,
			// through someoneDisconnect.
			bthManager.write("bye".getBytes());
			bthManager.stop();
			if(D) Log.i("pl", "disconnect bBthConnObserveNow: "+bBthConnObserveNow);
		}
		
		
		public void settingChange(){
			synchronizeState();
		}
		
		public void startServer(){
			bthManager.start();
		}
		
		public void stopServer(){
			bthManager.stop();
		}
		
	};
	
	
	/**
	 * Fires only if no "p" arrives within two ping intervals, because each received ping removes
	 * message 1 and posts it again. Firing reports the link as lost and stops the manager.
	 */
	private Handler mTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(D) Log.i("bth",Calendar.getInstance().getTime().toLocaleString()+" ping lost");
			bthManager.connectionLost();
			bthManager.stop();
		}
	};
	
	private final Handler mBthMgrHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MESSAGE_STATE_CHANGE:
				if(D) Log.i("bth", "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch(msg.arg1) {
				case BthManager.STATE_CONNECTED: // 연결됨
					someoneConnected();
					break;
				}
				break;
		case MESSAGE_READ:
			byte[] readBuf = (byte[]) msg.obj;
			
			// construct a string from the valid bytes in the buffer
			String readMessage = new String(readBuf, 0, msg.arg1);
			// Comparisons are exact, so a read that joins two messages, such as "pp", falls to the
			// last branch and does not reset the timeout.
			if(readMessage.equals("bye")){
				someoneDisconnect();
			}else if(readMessage.equals("p")){
				if(D) Log.i("bth", Calendar.getInstance().getTime().toLocaleString()+"receive p" );
				Message m = new Message();
				m.what = 1;
				mTimeoutHandler.removeMessages(1); //기존 msg는 지우고 
				mTimeoutHandler.sendMessageDelayed(m, pingInterval*2); //ping 간격의 두 배 동안 응답이 없으면 연결 끊김 처리
			}else{
				if(D) Log.i("bth", Calendar.getInstance().getTime().toLocaleString()+"receive p" );
			}
			break;

		case MESSAGE_DEVICE_NAME:
			if(D) Log.i("bth", "ser MESSAGE_DEVICE_NAME: " + mConnectedDeviceName);
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					if(D) Log.i("bth", "ser MESSAGE_DEVICE_NAME: " + mConnectedDeviceName);
			break;


		case MESSAGE_LOST:
			String str = msg.getData().getString(TOAST);
			// These texts must match what BthManager puts under TOAST; any other text is ignored.
			// A lost connection raises the alarm only while the connection is being watched, so a
			// disconnect the user asked for stays silent.
			if(str.equals("Device connection was lost")){
				if(bBthConnObserveNow){	
					disconnectedAlarm();
				}
			}else if(str.equals("Unable to connect device")){
				unableToConnect();
				bBthConnObserveNow = false;
			}
			
			break;
			}
		}
	};	
	
	/**
	 * Clears the flag before showing the alarm, so that stopServiceIfDoNothing can later stop the
	 * service.
	 */
	public void disconnectedAlarm(){
		bBthConnObserveNow = false;
		startAlarmActivity();
	}
	
	
	/**
	 * Reads the top activity of the most recent task and treats any class in the alarm package as
	 * an alarm already showing.
	 */
	public boolean isRunningAlarm(Context context) {

	    ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> rs = am.getRunningTasks(1);
	    ComponentName topActivity = rs.get(0).topActivity;

	    return topActivity.getClassName().contains("com.fenmelin.pl.client.alarm");
	    
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		if(D) Log.i("pl", "service: onBind()");
		return mBinder;
	}
	
	@Override 
	public void onCreate() { 
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		
		bthSco = new BthSco(this, sensorHandle);
		IntentFilter filter = new IntentFilter("com.fenmelin.pl.client.Widget1x1.check");
        registerReceiver(mReceiver, filter);
        IntentFilter filter1 = new IntentFilter("com.fenmelin.pl.client.Pref_change");
        registerReceiver(mReceiver, filter1);
    
		bthManager = new BthManager(this, mBthMgrHandler);
		bNotification = true;
        // bNotification is true here, so the notification appears even before synchronizeState
        // reads the preference, whose default there is false.
        startForeground(3335);  //default로 작동.
        if(D) Log.i("wid", "service onCreate() ed");
	} 
	
	@Override
	public void onDestroy() { 
	   super.onDestroy(); 
	   // Pairs with the registration in onCreate.
	   unregisterReceiver(mReceiver);
	   if(D) Log.i("pl", "s onDestroy()");
	   stopForeground(true); 
	} 
	
	
	/**
	 * Called from the stub, the widget broadcast and onStartCommand. Whatever the new state, it
	 * always tells the widget to redraw its button.
	 */
	public void onSetScoObserve(boolean bState){
		if(D) Log.i("wid","setScoObserve "+ bState);
		if(bState){
			bthSco.startObserve();
			bBthScoObserveNow = true;
			startForeground(3335); //다시 시작되면 stop서비스 되었던것 풀어줌
		}else{
			bthSco.stopObserve();
			bBthScoObserveNow = false;
		}
		if(D) Log.i("wid", "위젯 통보");
		//Intent to widget
        Intent toWidget = new Intent("com.fenmelin.pl.client.Widget1x1.CLICK");
        toWidget.putExtra("type", "update"); //체크박스 변경을 강제하는것이 아니라.. 버튼상태셋팅하는 강제를 하는것이므로 type변경이 필요
        sendBroadcast(toWidget);
	}
	
	@Override 
    public int onStartCommand(Intent intent, int flags, int startId) {  //broadcast receiver에 받으면 다 만들어졌으나, 여기서 강제로 앱에서 실행한것은 Widget에 대해서 만들뿐이다.
		//Phone - Service 초기 시작
		//내부 sco기능 초기 시작.
		// 시스템이 서비스를 재시작하면 intent가 null로 전달된다.
		Bundle bundle = intent != null ? intent.getExtras() : null;
		 // Only a widget-type start changes SCO observation; any other start just keeps the
		 // service running.
		 if( bundle != null ){
			String type = bundle.getString("type");
			if(type!=null){
				if(type.equals("widget")){
					boolean isChecked = intent.getExtras().getBoolean("checked");
					if(D) Log.i("wid","onStartCommand : "+isChecked);
					onSetScoObserve(isChecked);
				}
			}
		 }
       // After a kill, the system restarts the service through the null-bundle path above, which
       // changes nothing.
       return START_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if(D) Log.i("pl", "service: onUnBind()");
		// Unbinding stops the service only when nothing is being observed. Returning true asks for
		// onRebind on a later bind.
		stopServiceIfDoNothing();
		return true;
	}

	public void someoneConnected(){
		try {
			
			bBthConnObserveNow = true;
			
			// Pinging is opt-in and is reread on every connection, with false as the default.
			bPingSend = prefs.getBoolean("bPingSend", false);
			if(cb != null) cb.connectedSomeone(mConnectedDeviceName);
			
			// With pinging off, the peer gets no "p" from this side. This side arms its own
			// timeout only after the first "p" it receives.
			if(bPingSend){ //연결 유지 확인용 ping 주기적 전송
				pingThread = new PingThread();
				pingThread.start();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	
	class PingThread extends Thread{
		public void run(){
			while(bBthConnObserveNow && pingThread == this){ // a newer connection's thread replaces this one
				// Writes from this thread, one "p" per pingInterval (once a second at 1000 ms),
				// until the flag clears.
				bthManager.write("p".getBytes());
				try {
					Thread.sleep(pingInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Runs when a "bye" is received. It tells the client and may stop the service.
	 */
	public void someoneDisconnect(){
		bBthConnObserveNow = false;
		try {
			if(cb != null) cb.disconnected();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		stopServiceIfDoNothing();
	}
	
	
	public void startAlarmActivity(){	
		// The top-activity check keeps repeated losses from stacking alarm screens.
		boolean bAlarmActivityNow = isRunningAlarm(this);
		if(bAlarmActivityNow){
			Log.v("pl","startAlarmActivity(): aready alarm return");
		}else{		
			Intent intent = new Intent(this, AlarmActivity.class);
	       // NEW_TASK is required to start an activity from a service. CLEAR_TOP and SINGLE_TOP
	       // reuse an existing instance, and NO_HISTORY drops it from the back stack once the user
	       // leaves it.
	       intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
		}
	}
	
	private void startForeground(int id) {
		if(D) Log.i("pl", "startForeground "+id +" "+bNotification);
		// With notifications off, nothing happens and the service stays in the background.
		if(bNotification){
	        Notification note = new Notification(R.drawable.notification, getText(R.string.service_nfMessage), System.currentTimeMillis());
	        Intent i = new Intent(this, PreventLostActivity.class);
	        // Tapping the notification opens the main activity, reusing it if it is already on
	        // top.
	        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
	        note.setLatestEventInfo(this, getText(R.string.service_nfTitle), getText(R.string.service_nfText), pi);        
	        startForeground(id, note);
		}
	}
	
	/**
	 * Both flags are static and are also changed by the handlers and the stub, so the result
	 * depends on the latest of those updates.
	 */
	public void stopServiceIfDoNothing(){
		if( bBthScoObserveNow || bBthConnObserveNow ){  //블루투스 모니터링 상태 혹은 접속된 상태에서는 서비스를 유지한다.
			
		}
		else{
			stopForeground(true);
			if(D) Log.i("pl", "stopServiceIfDoNothing stopself");
			stopSelf();
		}
	}
	
	public void unableToConnect(){
		bBthConnObserveNow = false;
		try {
			if(cb != null) cb.unableToConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void synchronizeState(){
		// The default is false here, unlike the true set in onCreate.
		bNotification = prefs.getBoolean("bNotification", false);
	}
}
