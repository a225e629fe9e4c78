/*
 * Checks the device list screen when BLE is missing and when a connection fails. AppStart.start
 * sets the BLE feature flag. The tests then drive scan results and GATT state through
 * Robolectric's Bluetooth shadows and read the toast and the list.
 */
package galvetra.andriod.ble.chunfengauto;

import static galvetra.andriod.ble.stubs.AppStart.adapter;
import static galvetra.andriod.ble.stubs.AppStart.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.widget.ListView;

import galvetra.andriod.ble.stubs.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void stop() {
		AppStart.stop();
	}

	@Test
	public void withoutBleItSaysSoAndDoesNotScan() {
		// Passing false turns FEATURE_BLUETOOTH_LE off, so the app must warn the user and register
		// no LE scan callback.
		AppStart.start(false);
		assertEquals(top().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		assertEquals(0, ((ListView) top().findViewById(R.id.device_list)).getCount());
	}

	@Test
	public void aFailedConnectionSaysSoAndStaysOnTheList() {
		AppStart.start(true);
		// This address differs from the controller's, so it is a second device.
		BluetoothDevice other = adapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(adapter()).getSingleLeScanCallback().onLeScan(other, -70, new byte[0]);
		// The same device is reported twice. The list holds 2 rows: the controller advertised by
		// start() and this device once, so a repeated result adds no row. The new device is at
		// position 1.
		shadowOf(adapter()).getSingleLeScanCallback().onLeScan(other, -70, new byte[0]);
		AppStart.run(100);
		ListView list = (ListView) top().findViewById(R.id.device_list);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 1);
		assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
		// Clicking a row must stop the scan first. The failure then arrives as a disconnect with
		// GATT_FAILURE, which must give a toast and start no activity.
		shadowOf(other).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
		AppStart.run(100);
		assertEquals(top().getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(top()).getNextStartedActivity());
	}
}
