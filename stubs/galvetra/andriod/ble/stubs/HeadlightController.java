package galvetra.andriod.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import galvetra.andriod.ble.common.GattInfo;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the car's automatic headlight controller, a device that can't be had here. It lives
 * in Robolectric's Bluetooth shadows: a scan finds it under NAME, a GATT connection to ADDRESS gets
 * its services, reads answer from its state, and commands written to fff6 change that state and are
 * answered by a fff6 notification (0x59 first when taken). OAD writes fill the image it keeps.
 */
public class HeadlightController {

	public static final String NAME = "AutoLight";
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String MODEL = "AL-100 V1.0";
	static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

	// The settings as the 0x41-0x47, 0x4c and 0x52 commands leave them.
	public volatile int functionBits;
	public volatile int inductionLightingSeconds;
	public volatile int inductionLightoffSeconds;
	public volatile int keyOnDelaySeconds;
	public volatile int goHomeSeconds;
	public volatile int wideThreshold;
	public volatile int closeThreshold;
	public volatile int delayOffSeconds;
	/** The image received over OAD, sized by the identify header. */
	public volatile byte[] image;

	private double batteryVolt = 12.6;
	private double brightness = 45.6;
	private int lightState = 0x62;

	private final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(GattInfo.SPRING_CAR_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService oadService = new BluetoothGattService(GattInfo.OAD_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService ccService = new BluetoothGattService(GattInfo.CC_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[9];

	public HeadlightController(BluetoothAdapter adapter) {
		UUID[] uuids = {GattInfo.SPRING_CAR_UUID_CHAR1, GattInfo.SPRING_CAR_UUID_CHAR2, GattInfo.SPRING_CAR_UUID_CHAR3,
				GattInfo.SPRING_CAR_UUID_CHAR4, GattInfo.SPRING_CAR_UUID_CHAR5, GattInfo.SPRING_CAR_UUID_CHAR6,
				GattInfo.SPRING_CAR_UUID_CHAR7, GattInfo.SPRING_CAR_UUID_CHAR8, GattInfo.SPRING_CAR_UUID_CHAR9};
		for (int i = 0; i < chars.length; i++) {
			// fff6 also takes the commands and sends their answers.
			int properties = (i == 5) ? BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_READ;
			chars[i] = new BluetoothGattCharacteristic(uuids[i], properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			service.addCharacteristic(chars[i]);
		}
		chars[5].addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		oadService.addCharacteristic(new BluetoothGattCharacteristic(OAD_IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		oadService.addCharacteristic(new BluetoothGattCharacteristic(OAD_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		factorySettings();
		publish();

		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			ShadowBluetoothGatt link = shadowOf(gatt);
			link.setGattCallback(new Link(link.getGattCallback()));
			link.addDiscoverableService(service);
			link.addDiscoverableService(oadService);
			link.addDiscoverableService(ccService);
			link.allowCharacteristicNotification(chars[5]);
			link.notifyConnection(ADDRESS);
		});
	}

	/** Answers every BLE scan running on the adapter. */
	public void advertise(BluetoothAdapter adapter) {
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	public synchronized void setBatteryVolt(double volt) {
		batteryVolt = volt;
		publish();
	}

	public synchronized void setBrightness(double percent) {
		brightness = percent;
		publish();
	}

	public synchronized void setLightState(int code) {
		lightState = code;
		publish();
	}

	private void factorySettings() {
		functionBits = 0x0000;
		inductionLightingSeconds = 2;
		inductionLightoffSeconds = 10;
		keyOnDelaySeconds = 30;
		goHomeSeconds = 30;
		wideThreshold = 60;
		closeThreshold = 40;
		delayOffSeconds = 30;
	}

	/** Puts the state into the characteristics that the app reads. */
	private synchronized void publish() {
		chars[0].setValue((String.format(Locale.US, "%05.2f", batteryVolt) + (char) lightState).getBytes(StandardCharsets.ISO_8859_1));
		chars[1].setValue(MODEL.getBytes(StandardCharsets.ISO_8859_1));
		chars[2].setValue(String.format(Locale.US, "%04.1f", brightness).getBytes(StandardCharsets.ISO_8859_1));
		chars[5].setValue(new byte[] {(byte) functionBits, (byte) (functionBits >> 8), (byte) inductionLightingSeconds,
				(byte) inductionLightoffSeconds, (byte) keyOnDelaySeconds, (byte) goHomeSeconds, (byte) (goHomeSeconds >> 8)});
		chars[7].setValue(new byte[] {(byte) wideThreshold, (byte) (wideThreshold >> 8), (byte) closeThreshold,
				(byte) (closeThreshold >> 8), (byte) delayOffSeconds, (byte) (delayOffSeconds >> 8)});
	}

	/** Takes one written value; returns the notification that answers it, or null. */
	private synchronized byte[] receive(UUID uuid, byte[] v) {
		if (OAD_IDENTIFY.equals(uuid)) {
			image = new byte[((v[2] & 0xff) | (v[3] & 0xff) << 8) * 4];
		} else if (OAD_BLOCK.equals(uuid)) {
			int offset = ((v[0] & 0xff) | (v[1] & 0xff) << 8) * 16;
			System.arraycopy(v, 2, image, offset, Math.min(16, image.length - offset));
		} else if (GattInfo.SPRING_CAR_UUID_CHAR6.equals(uuid)) {
			int value = v[1] & 0xff;
			switch (v[0]) {
			case 0x41: functionBits = value | (v[2] & 0xff) << 8; break;
			case 0x42: inductionLightingSeconds = value; break;
			case 0x43: inductionLightoffSeconds = value; break;
			case 0x44: keyOnDelaySeconds = value; break;
			case 0x45: goHomeSeconds = value; break;
			case 0x46: wideThreshold = value; break;
			case 0x47: closeThreshold = value; break;
			case 0x4c: delayOffSeconds = value; break;
			case 0x52: factorySettings(); break;
			default: return new byte[] {0x4e, v[0]};
			}
			publish();
			return new byte[] {0x59, v[0]};
		}
		return null;
	}

	/** The controller's end of one GATT link: sees each write, then hands everything to the app. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			app.onCharacteristicRead(gatt, c, value, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(gatt, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] written = c.getValue();
			app.onCharacteristicWrite(gatt, c, status);
			byte[] answer = receive(c.getUuid(), written);
			if (answer != null) {
				synchronized (HeadlightController.this) {
					c.setValue(answer);
					app.onCharacteristicChanged(gatt, c, answer);
					publish();
				}
			}
		}
	}
}
