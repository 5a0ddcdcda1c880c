/*
 * Tests the phone-to-phone link end to end. The real RemoteService and BthManager run against
 * Robolectric's Bluetooth shadows, and the peer phone is played through the shadow socket's input
 * feeder and output sink. Each test binds the service, opens the main screen and marks it as the
 * top task before acting. connect() skips the picker by handing the main screen a device-list
 * result, then waits until the service reports the link as watched. BthManager's threads post to
 * the main looper, so every check on their effects goes through waitFor.
 */
package com.fenmelin.pl;

import static com.fenmelin.pl.AppHost.touch;
import static com.fenmelin.pl.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmelin.R;
import com.fenmelin.pl.client.DeviceListActivity;
import com.fenmelin.pl.client.alarm.AlarmActivity;
import com.fenmelin.pl.service.IRemoteService;
import com.fenmelin.pl.service.RemoteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

/** The link to a second phone, whose end Robolectric's socket shadows play. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
	/**
	 * A well-formed address, so checkBluetoothAddress and getRemoteDevice both accept it.
	 */
	private static final String MAC = "00:11:22:33:AA:BB";

	private RemoteService service;
	private PreventLostActivity activity;
	private BluetoothDevice peer;

	@Before
	public void setUp() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		peer = adapter.getRemoteDevice(MAC);
		// The name the link reports for the peer; the main screen shows it shortened, as the
		// GalaxyNo assertions show.
		shadowOf(peer).setName("GalaxyNote");
		service = AppHost.bindRealService();
		activity = AppHost.launchMain();
		AppHost.setTopActivity(PreventLostActivity.class);
	}

	// 상대 휴대폰 쪽 소켓 (shadow 는 모든 연결에 이 소켓 하나를 준다)
	private BluetoothSocket peerSocket() throws IOException {
		// Any UUID reaches that one socket, so a random one serves.
		return peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private String connectedName() {
		return ((TextView) activity.findViewById(R.id.connDeviceName)).getText().toString();
	}

	private static String read(InputStream sink) throws IOException {
		// Reads everything the app has written so far in one go; an empty sink gives an empty
		// string.
		byte[] buffer = new byte[sink.available()];
		return new String(buffer, 0, sink.read(buffer, 0, buffer.length));
	}

	private void connect() throws Exception {
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
		// Returns once the service's connected-watch flag is on, which these tests treat as the
		// sign that the link is up.
		waitFor(() -> RemoteService.bBthConnObserveNow);
	}

	@Test
	public void connectsToThePickedPhoneAndShowsItsName() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(peer));
		touch(activity, R.id.bthConnRL);
		// With Bluetooth on and a bonded peer, tapping the connect row starts the picker for a
		// result.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		// A bonded row is name, newline, address, the format from which the picker's click
		// listener cuts the address.
		assertEquals("GalaxyNote\n" + MAC, paired.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		// The picker's result is delivered by hand, because Robolectric does not pass it from one
		// activity to the other.
		shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The progress dialog stays up while BthManager's thread connects and is gone once the
		// link is watched.
		assertTrue(activity.mProgressDlg.isShowing());

		waitFor(() -> RemoteService.bBthConnObserveNow);
		assertFalse(activity.mProgressDlg.isShowing());
		// GalaxyNote is shown as GalaxyNo, followed by the stop-watch text.
		assertEquals("GalaxyNo" + activity.getString(R.string.main_stopObserveMenuText), connectedName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bthDisconnRL).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.bthConnRL).getVisibility());
	}

	@Test
	public void refusedConnectShowsTheFailureToast() throws Exception {
		// shadow 는 닫힌 소켓의 connect() 에서 이 예외를 던진다.
		shadowOf(peerSocket()).setConnectException(new IOException("refused"));
		// The ConnectThread's failure reaches the main screen as the connect-fail toast, and the
		// connect row stays offered.
		peerSocket().close();
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));

		String failed = activity.getString(R.string.main_connectFailToast);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.mProgressDlg.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bthConnRL).getVisibility());
	}

	@Test
	public void waitsForAPhoneUntilStopOrItConnects() throws Exception {
		touch(activity, R.id.bthServerRL);
		// The server row first asks for the phone to become discoverable, then shows a waiting
		// dialog whose positive button stops the wait.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
		AlertDialog waiting = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		waiting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(waiting.isShowing());
		assertEquals(activity.getString(R.string.main_connectWaitingStopComplete), ShadowToast.getTextOfLatestToast());

		touch(activity, R.id.bthServerRL);
		// The accept thread sets its server socket on its own thread, so the test reads it by
		// reflection and polls until it exists before making a peer connect.
		Object acceptThread = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "bthManager"), "mAcceptThread");
		waitFor(() -> ReflectionHelpers.getField(acceptThread, "mmServerSocket") != null);
		BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
		// deviceConnected makes the pending accept return a socket for peer, which drives
		// BthManager through connected().
		shadowOf(server).deviceConnected(peer);

		waitFor(() -> RemoteService.bBthConnObserveNow);
		assertEquals("GalaxyNo" + activity.getString(R.string.main_stopObserveMenuText), connectedName());
		assertFalse(activity.mProgressDlg.isShowing());
	}

	@Test
	public void pingSilenceStartsTheAlarm() throws Exception {
		connect();
		// The sink holds what the app wrote to the peer; the first bytes seen start with the p
		// ping.
		InputStream sink = shadowOf(peerSocket()).getOutputStreamSink();
		waitFor(() -> sinkHas(sink));
		assertTrue(read(sink).startsWith("p"));

		// One ping reply arms the service's timeout handler with message 1. With no further reply,
		// idling 2100 ms of main-looper time fires it and the alarm screen starts.
		shadowOf(peerSocket()).getInputStreamFeeder().write("p".getBytes());
		Handler timeout = ReflectionHelpers.getField(service, "mTimeoutHandler");
		waitFor(() -> timeout.hasMessages(1));
		// started() also empties the record, so the later check sees only the start caused by the
		// idle.
		assertFalse(AppHost.started(AlarmActivity.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(AppHost.started(AlarmActivity.class));
	}

	@Test
	public void droppedLinkStartsTheAlarm() throws Exception {
		connect();
		// Closing the feeder ends the peer's stream, so ConnectedThread's read returns and an
		// unexpected lost link is reported.
		shadowOf(peerSocket()).getInputStreamFeeder().close();
		waitFor(() -> AppHost.started(AlarmActivity.class));
	}

	@Test
	public void peerByeEndsTheLinkWithoutAlarm() throws Exception {
		connect();
		// A bye from the peer is a deliberate end: the screen shows the disconnected toast, the
		// watch flag clears and no alarm starts.
		shadowOf(peerSocket()).getInputStreamFeeder().write("bye".getBytes());
		String told = activity.getString(R.string.main_userdisconnectedToast);
		waitFor(() -> told.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(RemoteService.bBthConnObserveNow);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bthConnRL).getVisibility());
		assertFalse(AppHost.started(AlarmActivity.class));
	}

	@Test
	public void peerByeAfterTheClientLeftStillEndsTheLink() throws Exception {
		connect();
		// Unregistering the callback leaves the service with no client; the bye must still end the
		// link, and the service then stops itself.
		IRemoteService.Stub.asInterface(service.onBind(null)).unregisterCallback(null);
		shadowOf(peerSocket()).getInputStreamFeeder().write("bye".getBytes());
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertFalse(RemoteService.bBthConnObserveNow);
	}

	@Test
	public void disconnectSaysByeWithoutAlarm() throws Exception {
		connect();
		// The app's own disconnect writes bye to the peer, so the sink's text ends with it; the
		// idle runs anything posted, so a late alarm would be caught.
		touch(activity, R.id.bthDisconnRL);
		assertTrue(read(shadowOf(peerSocket()).getOutputStreamSink()).endsWith("bye"));
		assertFalse(RemoteService.bBthConnObserveNow);
		AppHost.idle();
		assertFalse(AppHost.started(AlarmActivity.class));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bthConnRL).getVisibility());
	}

	private static boolean sinkHas(InputStream sink) {
		// Wraps available() because a BooleanSupplier cannot throw the checked IOException.
		try {
			return sink.available() > 0;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
