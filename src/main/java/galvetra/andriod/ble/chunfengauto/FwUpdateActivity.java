/*
 * Loads a firmware image chosen by the user and streams it to the device through the OAD
 * characteristics that DeviceActivity found. onActivityResult reads the whole file into memory,
 * decodes the version and length from its header, and enables the program button only when both
 * OAD characteristics exist. The button runs programImage on a new thread, which writes each
 * block, waits for its acknowledgement and posts progress to the UI thread. A failed write or a
 * timeout stops the transfer and reports how many blocks got through.
 */
package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Software upgrade over the OAD characteristics: the image header goes to mCharIdentify, then
 * the image in 16-byte blocks, each led by its 2-byte little-endian index, to mCharBlock.
 */
public class FwUpdateActivity extends Activity {

	/**
	 * Request code that ties the file-picker result back to this screen.
	 */
	private final static int FILE_ACT_REQ = 1;
	private final static int GATT_WRITE_TIMEOUT = 100;
	/**
	 * Payload bytes per block; each write sends 2 index bytes plus this many.
	 */
	private final static int OAD_BLOCK_SIZE = 16;

	private BluetoothLeService mLeService;
	private byte[] mFileBuffer = null;
	private int mImageLength = 0;
	private Button mProgramButton;
	private ProgressBar mProgressBar;
	private TextView mImageInfo;
	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fw_update);
		mLeService = BluetoothLeService.getInstance();
		mProgramButton = findViewById(R.id.fw_program_bt);
		mProgressBar = findViewById(R.id.fw_progress);
		mImageInfo = findViewById(R.id.fw_image_info);
		mStatus = findViewById(R.id.fw_status);

		if (DeviceActivity.product_model != null) {
			((TextView) findViewById(R.id.fw_target_info)).setText(Utils.bytesToString(DeviceActivity.product_model));
		}
		if (!oadAvailable()) {
			mStatus.setText(R.string.fw_no_oad);
		}
		findViewById(R.id.fw_file_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any file type may be picked; the header is checked only by reading its fields.
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), FILE_ACT_REQ);
			}
		});
		mProgramButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second tap cannot start a second transfer while this one runs;
				// programImage enables it again at the end.
				mProgramButton.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						programImage();
					}
				}).start();
			}
		});
	}

	private boolean oadAvailable() {
		return (DeviceActivity.mCharIdentify != null) && (DeviceActivity.mCharBlock != null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != FILE_ACT_REQ || resultCode != RESULT_OK) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			mFileBuffer = out.toByteArray();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			return;
		}
		// Header, little-endian: version at bytes 4 and 5, length in 4-byte words at 6 and 7.
		int version = (mFileBuffer[4] & 0xff) | ((mFileBuffer[5] & 0xff) << 8);
		// The length is counted in 4-byte words, so header bytes 0x00, 0x10 at 6 and 7 give 0x1000
		// words, which is 16384 bytes.
		mImageLength = ((mFileBuffer[6] & 0xff) | ((mFileBuffer[7] & 0xff) << 8)) * 4;
		mImageInfo.setText(getString(R.string.fw_image_info, version, mImageLength));
		// Programming needs both the image and the two OAD characteristics.
		mProgramButton.setEnabled(oadAvailable());
	}

	private void programImage() {
		// Bytes 4 to 15 of the header (12 bytes) go to the identify characteristic first, and the
		// blocks start only once that write is acknowledged.
		boolean ok = mLeService.writeCharacteristic(DeviceActivity.mCharIdentify, Arrays.copyOfRange(mFileBuffer, 4, 16))
				&& mLeService.waitIdle(GATT_WRITE_TIMEOUT);
		// Rounds up so a short last block is still sent: 16384 bytes give 1024 blocks, and 100
		// bytes give 7.
		int blocks = (mImageLength + OAD_BLOCK_SIZE - 1) / OAD_BLOCK_SIZE;
		int block = 0;
		while (ok && block < blocks) {
			byte[] data = new byte[2 + OAD_BLOCK_SIZE];
			// The block index goes little-endian, so block 300 (0x012C) is sent as 0x2C, 0x01.
			data[0] = (byte) block;
			data[1] = (byte) (block >> 8);
			// Arrays.copyOfRange pads with zeros past the end of the file, so the last block is
			// always full length.
			System.arraycopy(Arrays.copyOfRange(mFileBuffer, block * OAD_BLOCK_SIZE, (block + 1) * OAD_BLOCK_SIZE), 0, data, 2, OAD_BLOCK_SIZE);
			// Each block is acknowledged, or times out after 100 ms, before the next one is built.
			ok = mLeService.writeCharacteristic(DeviceActivity.mCharBlock, data) && mLeService.waitIdle(GATT_WRITE_TIMEOUT);
			if (ok) {
				block++;
				// Integer percent of the blocks done: block 512 of 1024 gives 50.
				final int progress = block * 100 / blocks;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setProgress(progress);
					}
				});
			}
		}
		// On failure, block is the count of blocks acknowledged before the one that failed.
		final String result = ok ? getString(R.string.fw_finished) : getString(R.string.fw_failed, block);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatus.setText(result);
				mProgramButton.setEnabled(true);
			}
		});
	}
}
