/*
 * Runs a Bluetooth RFCOMM link between two copies of the app and reports it to one Handler.
 * start() listens through an AcceptThread, and connect() dials through a ConnectThread. Either
 * path ends in connected(), which replaces every thread with a ConnectedThread that reads the
 * socket until it closes. At most one of the three threads lives at a time, because each entry
 * point calls cancelAll() first under the object's lock, and that lock also guards mState. State
 * changes, received and sent bytes, the peer's name and failures all arrive as Handler messages,
 * so the handler sees them in order on its own looper.
 */
package com.fenmelin.pl.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenmelin.pl.GlobalDebugSetting;
import com.fenmelin.pl.service.RemoteService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Phone-to-phone RFCOMM link. One thread waits for a peer, one connects to a peer and one reads
 * the open link; every event goes to the handler as RemoteService.mBthMgrHandler reads it.
 */
public class BthManager {
	private static final boolean D = GlobalDebugSetting.bDebug;
	private static final String TAG = "bth";

	// 양쪽 모두 이 앱이므로 같은 이름과 UUID 를 쓴다.
	private static final String NAME = "PreventLost";
	private static final UUID MY_UUID = UUID.fromString("8d39b74f-6e6f-4c6e-a8f4-c7fd77e87e1e");

	// 상태 (MESSAGE_STATE_CHANGE 의 arg1)
	private static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read by write() to decide whether a link is open; only setState changes it, always while
	 * holding this object's lock.
	 */
	private int mState = STATE_NONE;

	public BthManager(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		if (D) Log.i(TAG, "setState " + mState + " -> " + state);
		mState = state;
		// arg1 carries the new state; arg2 is unused and set to -1.
		mHandler.obtainMessage(RemoteService.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	// 모든 스레드를 끝내고 소켓을 닫는다.
	private synchronized void cancelAll() {
		// Each cancel closes that thread's socket, which makes its blocking accept, connect or
		// read throw. The threads are not joined. The bCanceled flags keep a closed ConnectThread
		// or ConnectedThread from reporting that close as a failure or a lost link.
		if (mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
		if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
		if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
	}

	/** 상대 휴대폰의 연결을 기다린다. */
	public synchronized void start() {
		cancelAll();
		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
		setState(STATE_LISTEN);
	}

	/** mac 주소의 휴대폰에 연결한다. */
	public synchronized void connect(String mac) {
		cancelAll();
		// getRemoteDevice throws IllegalArgumentException for a malformed address;
		// DeviceListActivity only returns addresses that passed checkBluetoothAddress.
		mConnectThread = new ConnectThread(mAdapter.getRemoteDevice(mac));
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// When this runs on the ConnectThread, cancelAll cancels that same thread, and its cancel
		// leaves the socket open for the new ConnectedThread. On the accept path, closing the
		// server socket does not close the socket that accept returned.
		cancelAll();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// someoneConnected 가 이름을 읽으므로 상태 3 보다 먼저 보낸다.
		send(RemoteService.MESSAGE_DEVICE_NAME, RemoteService.DEVICE_NAME, device.getName());
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelAll();
		setState(STATE_NONE);
	}

	/** 연결이 없으면 아무것도 하지 않는다 (끊긴 뒤에도 pingThread 가 부를 수 있다). */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// The thread reference is copied under the lock and the write happens outside it, so a
			// slow socket write cannot block start, connect or stop.
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void send(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * STATE_NONE is sent before the toast message, so the handler sees the state change first.
	 */
	private void connectionFailed() {
		setState(STATE_NONE);
		send(RemoteService.MESSAGE_LOST, RemoteService.TOAST, "Unable to connect device");
	}

	/** 연결이 끊겼음을 알린다. RemoteService 의 ping 시간 초과도 부른다. */
	public void connectionLost() {
		setState(STATE_NONE);
		send(RemoteService.MESSAGE_LOST, RemoteService.TOAST, "Device connection was lost");
	}

	/**
	 * Accepts null because cancel can run before a thread has opened its socket.
	 */
	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			if (D) Log.e(TAG, "close() failed", e);
		}
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket;

		public void run() {
			try {
				// Only one peer is accepted: after the first, connected() cancels this thread and
				// closes the server socket.
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
				BluetoothSocket socket = mmServerSocket.accept();
				connected(socket, socket.getRemoteDevice());
			} catch (IOException e) {
				// cancel() 로 서버 소켓을 닫으면 여기로 온다.
				if (D) Log.e(TAG, "accept() failed", e);
			}
		}

		void cancel() {
			close(mmServerSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;
		private volatile boolean bCanceled = false;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			// 검색 중이면 연결이 느려진다.
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				// connect() blocks until the peer answers or fails. cancel() from another thread
				// closes the socket to end it early, and bCanceled then suppresses the failure
				// report.
				mmSocket.connect();
			} catch (IOException e) {
				close(mmSocket);
				if (!bCanceled) connectionFailed();
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			bCanceled = true;
			// 이 스레드의 connected() 가 부르면 소켓은 ConnectedThread 가 넘겨받으므로 닫지 않는다.
			if (currentThread() != this) close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private volatile boolean bCanceled = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			// Each read is copied to an array of exactly its length because buffer is reused by
			// the next read; for example, a 3-byte read sends a 3-byte array with arg1 set to 3.
			byte[] buffer = new byte[1024];
			int bytes;
			try {
				InputStream in = mmSocket.getInputStream();
				// 상대가 끊으면 -1 이나 IOException 이 온다.
				while ((bytes = in.read(buffer)) > 0)
					mHandler.obtainMessage(RemoteService.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
			} catch (IOException e) {
				if (D) Log.e(TAG, "disconnected", e);
			}
			// Only an end the manager did not cause, such as the peer closing or a read error, is
			// reported as a lost link.
			if (!bCanceled) connectionLost();
		}

		void write(byte[] buffer) {
			try {
				mmSocket.getOutputStream().write(buffer);
				// The same array goes to the handler as MESSAGE_WRITE only after it was sent; a
				// failed write only logs and sends no message.
				mHandler.obtainMessage(RemoteService.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				if (D) Log.e(TAG, "write() failed", e);
			}
		}

		void cancel() {
			bCanceled = true;
			// Closing the socket makes the blocking read in run() return or throw, which ends the
			// thread without a lost-link report.
			close(mmSocket);
		}
	}
}
