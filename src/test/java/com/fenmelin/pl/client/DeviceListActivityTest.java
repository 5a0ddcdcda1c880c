/*
 * Drives the picker by hand. No devices are bonded, so the paired list holds only the none_paired
 * row. Discovery is simulated by sending the two broadcasts the picker's receiver listens for.
 */
package com.fenmelin.pl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenmelin.R;
import com.fenmelin.pl.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The device picker (picking a bonded device is in PhoneLinkTest). */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	@Test
	public void scanAddsFoundDevicesAndANonAddressRowReturnsCode1() {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals(list.getString(R.string.none_paired), paired.getAdapter().getItem(0));

		View scan = list.findViewById(R.id.button_scan);
		scan.performClick();
		assertEquals(View.GONE, scan.getVisibility());
		// The shadow adapter records startDiscovery, so isDiscovering confirms that the scan
		// button reached doDiscovery.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(list.getString(R.string.scanning), list.getTitle());

		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(other).setName("Other");
		// Sent through the application so they reach the receiver the activity registered; idle
		// delivers them.
		AppHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppHost.idle();
		assertEquals("Other\n00:11:22:33:44:55", found.getAdapter().getItem(0));
		// One device was found, so the finish broadcast adds no none_found row.
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(list.getString(R.string.select_device), list.getTitle());

		shadowOf(paired).performItemClick(0);
		// The placeholder row fails the address check, so the picker finishes with result code 1
		// and no address.
		assertEquals(1, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}
}
