/*
 * Android Service that owns the single BluetoothGatt connection. Clients bind for connect, or
 * reach the instance through the static getInstance set in onCreate. GATT callbacks are turned
 * into broadcasts that carry the action, and for characteristics also the UUID, value and status.
 * Reads, writes and descriptor writes set a busy flag before they start; the matching callback, or
 * a failed start, clears it, and waitIdle polls that flag. That is how worker threads keep to one
 * request at a time.
 */
package galvetra.andriod.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Holds the one GATT link to the controller. Every result of the link is sent on as a broadcast;
 * a read or a write keeps the service busy until its callback arrives (see waitIdle).
 */
public class BluetoothLeService extends Service {

	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "galvetra.andriod.ble.common.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "galvetra.andriod.ble.common.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "galvetra.andriod.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_READ = "galvetra.andriod.ble.common.ACTION_DATA_READ";
	public final static String ACTION_DATA_NOTIFY = "galvetra.andriod.ble.common.ACTION_DATA_NOTIFY";
	public final static String ACTION_DATA_WRITE = "galvetra.andriod.ble.common.ACTION_DATA_WRITE";
	public final static String EXTRA_DATA = "galvetra.andriod.ble.common.EXTRA_DATA";
	public final static String EXTRA_UUID = "galvetra.andriod.ble.common.EXTRA_UUID";
	public final static String EXTRA_STATUS = "galvetra.andriod.ble.common.EXTRA_STATUS";

	/**
	 * Set in onCreate; the static accessors need the service to have been created first.
	 */
	private static BluetoothLeService mThis = null;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * These three are written on binder and GATT callback threads and polled from worker threads,
	 * hence volatile.
	 */
	private volatile BluetoothGatt mBluetoothGatt = null;
	private volatile boolean mConnected = false;
	private volatile boolean mBusy = false;

	private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
			// Any state other than STATE_CONNECTED counts as disconnected, and the matching action
			// is broadcast with the status.
			mConnected = (newState == BluetoothProfile.STATE_CONNECTED);
			broadcastUpdate(mConnected ? ACTION_GATT_CONNECTED : ACTION_GATT_DISCONNECTED, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			// Clearing busy releases a caller blocked in waitIdle.
			mBusy = false;
			broadcastUpdate(ACTION_DATA_READ, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			mBusy = false;
			broadcastUpdate(ACTION_DATA_WRITE, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			// Notifications answer no request, so they leave mBusy alone.
			broadcastUpdate(ACTION_DATA_NOTIFY, c, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			// Completes the descriptor write started by setCharacteristicNotification; nothing is
			// broadcast for it.
			mBusy = false;
		}
	};

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThis = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closes the link once clients unbind.
		close();
		return super.onUnbind(intent);
	}

	private void broadcastUpdate(String action, int status) {
		sendBroadcast(new Intent(action).putExtra(EXTRA_STATUS, status));
	}

	private void broadcastUpdate(String action, BluetoothGattCharacteristic c, int status) {
		// The broadcast carries the characteristic's value as it is when the callback runs.
		sendBroadcast(new Intent(action)
				.putExtra(EXTRA_UUID, c.getUuid().toString())
				.putExtra(EXTRA_DATA, c.getValue())
				.putExtra(EXTRA_STATUS, status));
	}

	public static BluetoothLeService getInstance() {
		return mThis;
	}

	public static BluetoothGatt getBtGatt() {
		return mThis.mBluetoothGatt;
	}

	public static boolean getConnectState() {
		return mThis.mConnected;
	}

	public boolean connect(String address) {
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// Any previous link is closed first, so only one GATT connection is held.
		close();
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallbacks);
		Log.d(TAG, "connect " + address);
		// True only means connectGatt returned a handle; the result comes as a connection
		// broadcast.
		return mBluetoothGatt != null;
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnected = false;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt.getServices();
	}

	public void readCharacteristic(BluetoothGattCharacteristic c) {
		// Busy is set before the request starts, so a fast callback that clears it cannot be
		// overwritten afterwards.
		mBusy = true;
		started(mBluetoothGatt.readCharacteristic(c));
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] value) {
		// The value goes on the characteristic object, and writeCharacteristic sends that value.
		c.setValue(value);
		mBusy = true;
		return started(mBluetoothGatt.writeCharacteristic(c));
	}

	/**
	 * Also writes the client configuration descriptor where the characteristic has one, so the
	 * device starts sending.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		// Only local routing is switched here; the descriptor write below is what tells the
		// device.
		if (!mBluetoothGatt.setCharacteristicNotification(c, enable)) {
			return false;
		}
		BluetoothGattDescriptor d = c.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		// With no configuration descriptor there is nothing to write, and the call counts as done.
		if (d == null) {
			return true;
		}
		d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBusy = true;
		return started(mBluetoothGatt.writeDescriptor(d));
	}

	/** An operation that did not start leaves nothing pending. */
	private boolean started(boolean ok) {
		if (!ok) {
			mBusy = false;
		}
		return ok;
	}

	/**
	 * True as soon as no read or write is pending, false when timeout ms pass first.
	 */
	public boolean waitIdle(int timeout) {
		// Polls every 10 ms: with timeout 100, it sleeps at waited 0 to 90 and returns false at
		// waited 100 if still busy. An interrupt also returns false.
		for (int waited = 0; mBusy; waited += 10) {
			if (waited >= timeout) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}
}
