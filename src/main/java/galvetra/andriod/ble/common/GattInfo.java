/*
 * UUID constants for the GATT lookups. The fff0 service and its characteristics fff1 to fff9 use
 * the 16-bit Bluetooth base UUID form. Two services use a different 128-bit base, and the standard
 * client configuration descriptor is included.
 */
package galvetra.andriod.ble.common;

import java.util.UUID;

public class GattInfo {

	public static final UUID SPRING_CAR_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR7 = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR8 = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	public static final UUID SPRING_CAR_UUID_CHAR9 = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");

	/**
	 * Service holding the identify and block characteristics that FwUpdateActivity writes.
	 */
	public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");

	/**
	 * Standard descriptor 0x2902; writing it switches notifications on or off.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
