/*
 * Helpers that turn characteristic bytes and bit masks into text. bytesToString maps one byte to
 * one character. getCharPermission and getCharPropertie name each set bit from a fixed table, in
 * table order and separated by spaces.
 */
package galvetra.andriod.ble.chunfengauto;

import android.bluetooth.BluetoothGattCharacteristic;

public class Utils {

	/**
	 * Kept parallel with PERMISSION_NAMES: the bit at index i is named by the string at index i.
	 */
	private static final int[] PERMISSION_BITS = {
		BluetoothGattCharacteristic.PERMISSION_READ,
		BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
		BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM,
		BluetoothGattCharacteristic.PERMISSION_WRITE,
		BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
		BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
		BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED,
		BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM};
	private static final String[] PERMISSION_NAMES = {
		"READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM", "WRITE", "WRITE_ENCRYPTED",
		"WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"};
	/**
	 * Kept parallel with PROPERTY_NAMES in the same way.
	 */
	private static final int[] PROPERTY_BITS = {
		BluetoothGattCharacteristic.PROPERTY_BROADCAST,
		BluetoothGattCharacteristic.PROPERTY_READ,
		BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
		BluetoothGattCharacteristic.PROPERTY_WRITE,
		BluetoothGattCharacteristic.PROPERTY_NOTIFY,
		BluetoothGattCharacteristic.PROPERTY_INDICATE,
		BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
		BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
	private static final String[] PROPERTY_NAMES = {
		"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE",
		"SIGNED_WRITE", "EXTENDED_PROPS"};

	/**
	 * One character per byte, so substring indexes are byte indexes.
	 */
	public static String bytesToString(byte[] data) {
		return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static String getCharPermission(int permission) {
		return bitNames(permission, PERMISSION_BITS, PERMISSION_NAMES);
	}

	public static String getCharPropertie(int property) {
		return bitNames(property, PROPERTY_BITS, PROPERTY_NAMES);
	}

	/**
	 * Each set bit adds its name and a space, and trim drops the last space. For example
	 * READ|NOTIFY gives "READ NOTIFY", and 0 gives an empty string. Bits with no entry in the
	 * table are ignored.
	 */
	private static String bitNames(int value, int[] bits, String[] names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits.length; i++) {
			if ((value & bits[i]) != 0) {
				sb.append(names[i]).append(' ');
			}
		}
		return sb.toString().trim();
	}
}
