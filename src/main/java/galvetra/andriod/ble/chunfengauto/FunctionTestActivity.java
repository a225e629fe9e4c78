/*
 * Shows the present light-sensor brightness while the screen is in front. onResume registers a
 * receiver for read results and starts a worker thread that reads
 * DeviceActivity.gattCharacteristic_char3 about every half second. The service sends each read
 * result as an ACTION_DATA_READ broadcast, and the receiver turns it into the seek bar position
 * and the label. onPause unregisters the receiver and clears the running flag, so the loop ends
 * after its current pass.
 */
package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import galvetra.andriod.ble.common.BluetoothLeService;

/**
 * Light sensor test: while resumed it reads char3 every 500 ms and shows the present brightness,
 * so covering the sensor shows at once.
 */
public class FunctionTestActivity extends Activity {

	/**
	 * Milliseconds to wait for each read to finish before the next sleep.
	 */
	private final static int GATT_TIMEOUT = 100;

	private BluetoothLeService mLeService;
	/**
	 * Written on the UI thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean MyThreadRunning = false;
	/**
	 * Holds the current worker; volatile so an older loop sees when onResume has replaced it.
	 */
	private volatile Thread thread;
	private SeekBar seekbar_present_brightness;
	private TextView tx_present_brightness;

	private final BroadcastReceiver mGattReadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
			// Every read result arrives on this receiver, so only results for char3 are used.
			if (uuidStr.equals(DeviceActivity.gattCharacteristic_char3.getUuid().toString())) {
				byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				// The first two characters are taken as a decimal percentage: a value whose text
				// begins "45" gives 45, one that begins "03" gives 3. Anything else there throws
				// NumberFormatException.
				int present_brightness = Integer.parseInt(Utils.bytesToString(value).substring(0, 2));
				seekbar_present_brightness.setProgress(present_brightness);
				tx_present_brightness.setText(String.format("Brightness(%02d%%)", present_brightness));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_test);
		seekbar_present_brightness = findViewById(R.id.test_brightness_bar);
		tx_present_brightness = findViewById(R.id.test_brightness_tx);
		mLeService = BluetoothLeService.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mGattReadReceiver, new IntentFilter(BluetoothLeService.ACTION_DATA_READ));
		MyThreadRunning = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// An older thread from an earlier onResume also stops here, because it is no
				// longer the one stored in the thread field.
				while (MyThreadRunning && Thread.currentThread() == thread) {
					// In demo mode no characteristic was found, so the loop only sleeps and the
					// label keeps its layout text.
					if (DeviceActivity.gattCharacteristic_char3 != null) {
						mLeService.readCharacteristic(DeviceActivity.gattCharacteristic_char3);
						// Blocks until the read callback clears the busy flag or 100 ms pass, so
						// reads never pile up on the link.
						mLeService.waitIdle(GATT_TIMEOUT);
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattReadReceiver);
		// The worker is not joined here; it leaves its loop at the next flag check, within about
		// one sleep.
		MyThreadRunning = false;
	}
}
