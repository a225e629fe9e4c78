/*
 * Entry screen that checks for BLE support and permissions, binds the BluetoothLeService and lists
 * the devices an LE scan finds. Scanning runs only between onResume and onPause. Tapping a row
 * stops the scan and asks the service to connect. The outcome comes back later as a broadcast: on
 * ACTION_GATT_CONNECTED this screen opens DeviceActivity, and on any other action it shows a
 * failure toast. The Demo button opens DeviceActivity without a connection, and the static
 * demo_act_mode flag tells the two cases apart.
 */
package galvetra.andriod.ble.chunfengauto;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: checks for BLE, scans and lists the devices found. Tapping one connects to it and
 * opens DeviceActivity; the Demo button opens DeviceActivity with no device.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	private static String TAG = "MainActivity";

	/**
	 * Static so other screens can read it; true after the Demo button, false once a real
	 * connection is reported.
	 */
	static boolean demo_act_mode = false;

	/**
	 * Android 12 and later need the two Bluetooth runtime permissions to scan and connect; earlier
	 * versions need fine location to scan.
	 */
	private final static String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
			: new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Cleared when BLE is missing; onCreate then skips binding and registering, and onDestroy
	 * skips undoing them.
	 */
	private boolean mBleSupported = true;
	private boolean mScanning = false;
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothLeService mBtLeService = null;
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mDeviceNames;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Advertisements repeat, and BluetoothDevice equality is by address, so each
					// device is listed once; mDevices and mDeviceNames share positions.
					if (!mDevices.contains(device)) {
						mDevices.add(device);
						mDeviceNames.add(device.getName() + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBtLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBtLeService = null;
		}
	};

	private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "action: " + intent.getAction());
			// Both the connect and disconnect actions are registered, so a disconnect before a
			// connection also lands in the failure toast.
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(intent.getAction())) {
				demo_act_mode = false;
				startActivity(new Intent(MainActivity.this, DeviceActivity.class));
			} else {
				Toast.makeText(MainActivity.this, R.string.connect_failed, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mDeviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView deviceList = findViewById(R.id.device_list);
		deviceList.setAdapter(mDeviceNames);
		deviceList.setOnItemClickListener(this);
		findViewById(R.id.demo_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				demo_act_mode = true;
				startActivity(new Intent(MainActivity.this, DeviceActivity.class));
			}
		});

		mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mBtAdapter == null) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
			mBleSupported = false;
			return;
		}
		if (!hasPermissions()) {
			// The answer is not handled here; onResume runs again when the request dialog closes.
			requestPermissions(PERMISSIONS, 0);
		}
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		final IntentFilter fi = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
		fi.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		registerReceiver(mGattReceiver, fi);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs when the permission request closes.
		if (mBleSupported && hasPermissions()) {
			scanLeDevice(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBleSupported) {
			unregisterReceiver(mGattReceiver);
			unbindService(mServiceConnection);
		}
	}

	private boolean hasPermissions() {
		for (String permission : PERMISSIONS) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private void scanLeDevice(boolean enable) {
		if (enable && !mScanning) {
			// mScanning stays false if the scan failed to start, so the next onResume tries again.
			mScanning = mBtAdapter.startLeScan(mLeScanCallback);
		} else if (!enable && mScanning) {
			mBtAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		scanLeDevice(false);
		// A true result only means the attempt began; whether it connected arrives later through
		// mGattReceiver.
		if (!mBtLeService.connect(mDevices.get(position).getAddress())) {
			Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_LONG).show();
		}
	}
}
