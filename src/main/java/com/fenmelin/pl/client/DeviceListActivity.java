/*
 * Lets the user pick a Bluetooth device and hands its address back to the caller. onCreate fills
 * one list from the bonded devices and registers a receiver for discovery broadcasts. The scan
 * button starts discovery, and the receiver appends each unbonded device it finds to the second
 * list until discovery ends. Both lists share one click listener. That listener stops discovery,
 * cuts the address off the tapped row, sets the result and finishes. Every row is built as name,
 * newline, address, and the click listener relies on that layout.
 */
package com.fenmelin.pl.client;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmelin.R;
import com.fenmelin.pl.GlobalDebugSetting;

import java.util.Set;

/**
 * Device picker. It lists the bonded devices, scans for others on request, and returns the
 * tapped row's address as EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	private static final boolean D = GlobalDebugSetting.bDebug;

	/**
	 * Key of the result intent's extra, under which the caller reads the picked address back.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	/**
	 * Only the found-devices list is a field, because the receiver fills it after onCreate has
	 * returned; the paired list stays local.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// 사용자가 뒤로 가면 취소
		setResult(Activity.RESULT_CANCELED);

		// Hiding the button after one tap means a second scan cannot be started from this screen;
		// doDiscovery itself would restart a running discovery anyway.
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// 기기를 찾거나 검색이 끝나면 알림을 받는다.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// mReceiver is a field initialiser, so it already exists here; it stays registered until
		// onDestroy, so it gets every found and finished broadcast while the screen lives.
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// 페어링된 기기 목록
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded devices the list gets a single placeholder row. Tapping that row ends the
		// screen with result code 1, because the click listener finds no address in it.
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices)
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		} else {
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs on the whole adapter and would go on after this screen closes, so it is
		// cancelled before the receiver is dropped.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		if (D) Log.d("dev", "doDiscovery()");
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// A discovery already running is cancelled first, so startDiscovery begins a fresh scan.
		if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// A pick ends any scan, since the screen finishes right after.
			mBtAdapter.cancelDiscovery();

			// 줄의 마지막 17 글자가 MAC 주소다. 주소가 아니면 (예: none_paired) 결과 코드 1.
			String info = ((TextView) v).getText().toString();
			// Example: "GalaxyNote\n00:11:22:33:AA:BB" has 28 characters, so substring(11) yields
			// "00:11:22:33:AA:BB". Math.max keeps a row shorter than 17 characters from giving a
			// negative index; such a row is taken whole and fails the address check.
			String address = info.substring(Math.max(0, info.length() - 17));
			if (BluetoothAdapter.checkBluetoothAddress(address)) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
				setResult(Activity.RESULT_OK, intent);
			} else {
				setResult(1);
			}
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 이미 페어링된 기기는 위 목록에 있다.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped here because the paired list already shows them.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// Only an empty list gets the none_found row, so a scan that found devices leaves
				// the list as it is. Like none_paired, this row returns code 1 when tapped.
				if (mNewDevicesArrayAdapter.getCount() == 0)
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
