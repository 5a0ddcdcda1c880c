/*
 * Main screen that drives Bluetooth connect, server-wait, disconnect and headset-observe actions
 * through a ClientMain helper. One touch listener, shared by the menu rows, dispatches on
 * ACTION_UP to the onClick handlers. Those handlers start system Bluetooth intents, pick a device
 * through DeviceListActivity, or switch modes on ClientMain, showing a progress dialog while they
 * wait. The public cb methods react to connection outcomes: they dismiss that dialog and swap the
 * visible rows. Which rows are shown is rebuilt on each resume from RemoteService's static flags
 * by setConnectedMode and setScoMode.
 */
package com.fenmelin.pl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmelin.R;
import com.fenmelin.pl.client.ClientMain;
import com.fenmelin.pl.client.DeviceListActivity;
import com.fenmelin.pl.client.HelpActivity;
import com.fenmelin.pl.client.pref.PrefActivity;
import com.fenmelin.pl.service.RemoteService;

public class PreventLostActivity extends Activity {
    // Debugging
    private static final boolean D = GlobalDebugSetting.bDebug;
    
	/**
	 * Built in onCreate. Every handler and callback below dereferences it, so none may run before
	 * onCreate.
	 */
	private ClientMain clientMain=null;
	SharedPreferences prefs;
	
	private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Shared by the connect, server-wait and headset flows. Each flow replaces it, so a later
     * dismiss acts on the most recently shown dialog.
     */
    public ProgressDialog mProgressDlg;
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    
    /**
     * Local copies of RemoteService flags, refreshed in onResume and initPref.
     */
    boolean bBthHeadsetObserveNow, bBthConnObserveNow;
    String strBthConnName;
    /**
     * Ensures the warning toast appears only on the first resume of this activity instance.
     */
    boolean bFirstResume = true;
    Toast toast;
    /**
     * Created during construction on the UI thread, so posted runnables run there and may touch
     * dialogs.
     */
    Handler mHdl = new Handler();

    
	/**
	 * Returns the rows to the unconnected layout and tells the user the link ended.
	 */
	public void cbDisconnected(){
		setConnectedMode(false);
    	toastMessage(getString(R.string.main_userdisconnectedToast));
	}
	
	/**
	 * A stored MaxAlarmTime of -1 marks first run, and then all defaults are written in one
	 * synchronous commit. On later runs the service state is copied instead, so on first run the
	 * flags stay false until onResume reads them.
	 */
	private void initPref() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(prefs.getInt("MaxAlarmTime", -1) == -1){
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("AlarmMessage", getString(R.string.main_defaultAlarmMessage));
			editor.putInt("AlarmVolume1", 3);
			editor.putInt("AlarmVolume", 7);
			editor.putInt("MaxAlarmTime", 10);
			editor.putBoolean("bPingSend", true);
			editor.putBoolean("bVibrateCheck", true);
			editor.commit();
		}
		else {
			bBthHeadsetObserveNow = RemoteService.bBthScoObserveNow;
			bBthConnObserveNow = RemoteService.bBthConnObserveNow;
			strBthConnName = RemoteService.mConnectedDeviceName;
			if(D){
				Log.i("cl", "init bBthScoObserveNow : " + bBthHeadsetObserveNow);
			}
		}		
	}

	/**
	 * Routes results from the device picker and the enable-Bluetooth request.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d("dev", "onActivityResult "+ resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode ==  Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                
                // open modal progress dialog
        		mProgressDlg = new ProgressDialog(this); 
        		mProgressDlg.setTitle(getText(R.string.main_connectingPlgDlgTitle));
        		mProgressDlg.setCancelable(false);
        		mProgressDlg.setMessage(getText(R.string.main_connectingPlgDlgText));
             		
        		mProgressDlg.show();
        		// The dialog is not cancelable, so only cbSomeoneConnected or cbUnableToConnect
        		// can close it.
        		clientMain.bthConnectTo(address);

            } else if(resultCode==1){
            	toast = Toast.makeText(this, "Wrong address", Toast.LENGTH_SHORT);
            	toast.show();
            }
            break;
        case REQUEST_ENABLE_BT:
            // toast
            if(resultCode != Activity.RESULT_OK){
            	toastMessage(getString(R.string.main_disableBluetoothToast));
            }
            break;
        }
    }
    
	/**
	 * If Bluetooth is off, it asks to enable it. Otherwise it opens the device picker, whose
	 * result arrives in onActivityResult.
	 */
	public void onClickBthConnect(View view){
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
        	Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
	}
	

	/**
	 * The UI switches to the unconnected layout before ClientMain is told to drop the link.
	 */
	public void onClickDisconnect() {
		setConnectedMode(false);
		clientMain.bthConnDisconnect();
    	toastMessage(getString(R.string.main_userdisconnect));
	}
	
	public void onClickPref(View view){
		Intent intent = new Intent(this, PrefActivity.class);
        startActivity(intent);   		
	}
	
	/**
	 * Flips the local flag first, so ClientMain and the icon swap both receive the new value.
	 */
	public void onClickBthHeadset(View view){
		bBthHeadsetObserveNow = !bBthHeadsetObserveNow;
		
		clientMain.setHeadsetMode(bBthHeadsetObserveNow);
		setScoMode(bBthHeadsetObserveNow);
	}
	
	
	/**
	 * Discoverability is requested for 300 seconds. It is started without a result, so the waiting
	 * dialog appears whatever the user answers.
	 */
	public void onClickServer(View view){        
		if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
    		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    		startActivity(discoverableIntent);
    		
    		// open modal progress dialog
    		mProgressDlg = new ProgressDialog(this); 
    		mProgressDlg.setTitle(getText(R.string.main_connectWaitingTitle));
    		mProgressDlg.setCancelable(false);
    		mProgressDlg.setMessage(getText(R.string.main_connectWaitingText));
    		
        	mProgressDlg.setButton(getText(R.string.main_connectWaitingStop), new DialogInterface.OnClickListener(){
        			@Override
                	public void onClick(DialogInterface dialogInterface, int i){
        				toastMessage(getString(R.string.main_connectWaitingStopComplete));
        				mProgressDlg.dismiss();
        				clientMain.setBthServer(false);
        			}
        		});
     		
    		mProgressDlg.show();
    		// The server starts only after the dialog is up. The dialog's Stop button is the path
    		// that turns it off again.
    		clientMain.setBthServer(true);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// ClientMain is created before initPref and the listeners, but init() runs last, after the
		// views are wired.
		clientMain = new ClientMain(this);
		
		initPref();

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
       	// All six rows share one listener, which picks the action by view id.
       	View rl = findViewById(R.id.scoRL);
       	rl.setOnTouchListener(onRlTouchListener); 
       	rl = findViewById(R.id.bthConnRL);
       	rl.setOnTouchListener(onRlTouchListener);
       	rl = findViewById(R.id.settingRL);
       	rl.setOnTouchListener(onRlTouchListener);
       	rl = findViewById(R.id.bthServerRL);
       	rl.setOnTouchListener(onRlTouchListener);
       	rl = findViewById(R.id.bthDisconnRL);
       	rl.setOnTouchListener(onRlTouchListener);
       	rl = findViewById(R.id.scoRL2);
       	rl.setOnTouchListener(onRlTouchListener);
       	
       	rl = findViewById(R.id.help);
       	rl.setOnClickListener(new View.OnClickListener(){
			@Override	
			public void onClick(View view) {
				startActivity(new Intent(PreventLostActivity.this, HelpActivity.class));
			}
       	});

       	clientMain.init();
        // Placeholder until toastMessage replaces it with a real toast.
        toast = new Toast(this);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(D) Log.i("pl", "a onDestroy()");
		// Releases ClientMain's binding together with this activity.
		clientMain.unbind();
		// The headset row's delayed dismiss must not run on a dialog whose window died here.
		mHdl.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Re-read here so the rows match the service after returning from the picker, settings or
		// help.
		bBthHeadsetObserveNow = RemoteService.bBthScoObserveNow;
		bBthConnObserveNow = RemoteService.bBthConnObserveNow;
		if(bFirstResume){
			toastMessage(getString(R.string.main_warningToast));
			bFirstResume = false;
		}
			
		setConnectedMode(bBthConnObserveNow);
		setScoMode(bBthHeadsetObserveNow);
	}
	
	/**
	 * Called with false from disconnect, failure and user-disconnect paths, and with the live flag
	 * on resume.
	 */
	private void setConnectedMode(boolean bConnected){
		// 연결 대기, 서버 버튼 그리고 연결 해제 버튼 중 하나만 출력
		if(bConnected){
			findViewById(R.id.bthConnRL).setVisibility(View.GONE);
			findViewById(R.id.bthServerRL).setVisibility(View.GONE);
			
			findViewById(R.id.bthDisconnRL).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.bthConnRL).setVisibility(View.VISIBLE);
			findViewById(R.id.bthServerRL).setVisibility(View.VISIBLE);
			
			findViewById(R.id.bthDisconnRL).setVisibility(View.GONE);		
		}
	}
	

	/**
	 * scoRL is the "off" row and scoRL2 the "on" row; exactly one is visible.
	 */
	private void setScoMode(boolean bConnected){
		// 헤드셋 on, off 그림을 바꾸었다.
		if(bConnected){
			findViewById(R.id.scoRL).setVisibility(View.GONE);
			
			findViewById(R.id.scoRL2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.scoRL).setVisibility(View.VISIBLE);
			
			findViewById(R.id.scoRL2).setVisibility(View.GONE);
		}
	}
	
	 /**
	  * name must be non-null. The label keeps at most 8 characters, so "Headset-Blue" becomes
	  * "Headset-", while the toast shows the full name.
	  */
	 public void cbSomeoneConnected(String name){
		String connectedName = name;
		if(mProgressDlg != null)
			mProgressDlg.dismiss();
			
		TextView connectedNameTv = findViewById(R.id.connDeviceName);
			
		if(name.length() > 8)
			connectedName = name.substring(0, 8);
			
		connectedNameTv.setText(connectedName + getString(R.string.main_stopObserveMenuText));	
			
		if(D) Log.i("bth", "connectedSomeone " + name);
		toastMessage(name + getString(R.string.main_connectedToast));
		bBthConnObserveNow = true;
		setConnectedMode(bBthConnObserveNow);
			
	}

	/**
	 * Each call replaces the stored toast with a new long-duration one.
	 */
	private void toastMessage(String message){
		toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    	toast.show();
	}
	
	/**
	 * Clears a pending connect or wait dialog and restores the unconnected rows.
	 */
	public void cbUnableToConnect() {
		if(mProgressDlg != null)
			mProgressDlg.dismiss();
		setConnectedMode(false);
		toastMessage(getString(R.string.main_connectFailToast));
	}	
	
	/**
	 * The pressed background is set on ACTION_DOWN and restored on ACTION_UP, and only ACTION_UP
	 * triggers an action. Returning false leaves the event unconsumed.
	 */
	private View.OnTouchListener onRlTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				v.setBackgroundResource(R.drawable.rect1p);
			}
			else if(event.getAction()==MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.rect1);
				
				switch(v.getId()){
				case R.id.scoRL: case R.id.scoRL2:
					// A cancelable "working" dialog covers the headset toggle, and mHdl closes it
					// 1000 ms later.
					mProgressDlg = ProgressDialog.show(PreventLostActivity.this, "",
							PreventLostActivity.this.getString(R.string.main_workingProgress));
					mProgressDlg.setCancelable(true);
					mHdl.postDelayed(new Runnable(){
						@Override
						public void run() {
							mProgressDlg.dismiss();							
						}}, 1000);
					
					if(D)Log.e("sen", "check");
					onClickBthHeadset(v);
					break;
				case R.id.bthConnRL:
					onClickBthConnect(v);
					break;
				case R.id.bthServerRL:
					onClickServer(v);
					break;
				case R.id.bthDisconnRL:
					onClickDisconnect();
					break;
				case R.id.settingRL:
					onClickPref(v);
					break;
				}
			}
			return false;
		}
	};

}
