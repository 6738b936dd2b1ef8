package com.ixnora.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnora.common.AndroidUtils;
import com.ixnora.ui.R;
import com.ixnora.ui.view.BaseView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and, below them, the devices that discovery finds while the
 * screen is open. Choosing a row ends the activity with RESULT_OK and the device's address under
 * EXTRA_DEVICE_ADDRESS; leaving it otherwise gives RESULT_CANCELED.
 */
public class DeviceListActivity extends BaseView
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;								// Local Bluetooth adapter
	private ArrayAdapter<String> mDevicesAdapter;						// Rows "name\naddress"
	private ArrayList<String> mAddresses = new ArrayList<String>();	// Device addresses in row order

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AndroidUtils.setSelectedLanguage(this);

		setContentView(R.layout.device_list_activity);
		setTitle(R.string.ui_select_device);
		initToolbar();

		// Backing out of the list is a cancel.
		setResult(RESULT_CANCELED);

		mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView deviceList = (ListView) findViewById(R.id.device_list);
		deviceList.setEmptyView(findViewById(R.id.device_list_empty));
		deviceList.setAdapter(mDevicesAdapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Discovery slows down the connection that follows, so it is stopped first.
				mBtAdapter.cancelDiscovery();

				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
		{
			addDevice(device);
		}

		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Adds a row for the device unless its address is listed already (a paired device is also
	 * reported by discovery, and discovery may report a device more than once).
	 */
	private void addDevice(BluetoothDevice device)
	{
		String address = device.getAddress();
		if (!mAddresses.contains(address))
		{
			mAddresses.add(address);
			mDevicesAdapter.add(device.getName() + "\n" + address);
		}
	}

	// Adds each device that discovery finds
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			addDevice(device);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
