/*
 * Drives the firmware upgrade screen end to end under Robolectric. AppFlow opens the device and
 * presses buttons to reach the screen. choose() hands the screen a file as if the user had picked
 * it. Each test then checks what the screen shows, and one also checks what reached the
 * controller. @After tears the activities down so the next test starts fresh.
 */
package galvetra.andriod.ble.chunfengauto;

import static galvetra.andriod.ble.chunfengauto.AppFlow.text;
import static galvetra.andriod.ble.stubs.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import galvetra.andriod.ble.stubs.AppStart;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FwUpdateActivityTest {

	@After
	public void stop() {
		AppStart.stop();
	}

	/**
	 * Clicking the file button must start a GET_CONTENT request for a result. No picker runs: the
	 * test answers that request itself with RESULT_OK and a file Uri pointing at the temp image.
	 */
	private static void choose(Activity upgrade, byte[] image) throws Exception {
		File file = File.createTempFile("image", ".bin");
		Files.write(file.toPath(), image);
		upgrade.findViewById(R.id.fw_file_bt).performClick();
		Intent chooser = shadowOf(upgrade).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(upgrade).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void programsTheChosenImageIntoTheController() throws Exception {
		AppFlow.openDevice();
		Activity upgrade = AppFlow.press(R.id.software_upgrade_bt);
		assertEquals("AL-100 V1.0", text(upgrade, R.id.fw_target_info));
		byte[] image = new byte[200];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		image[4] = 0x02;
		image[5] = 0x01;
		image[6] = (byte) (image.length / 4);
		image[7] = 0;
		choose(upgrade, image);
		assertEquals("Image version: 258, size: 200 bytes", text(upgrade, R.id.fw_image_info));
		upgrade.findViewById(R.id.fw_program_bt).performClick();
		// Programming runs off the main thread, so this keeps idling the main looper for up to 5 s
		// until the status text changes.
		assertTrue(waitFor(() -> text(upgrade, R.id.fw_status).equals("Programming finished"), 5000));
		assertArrayEquals(image, AppFlow.controller.image);
		assertEquals(100, ((android.widget.ProgressBar) upgrade.findViewById(R.id.fw_progress)).getProgress());
	}

	@Test
	public void withoutTheOadServiceProgramStaysOff() throws Exception {
		AppStart.start(true);
		AppFlow.press(R.id.demo_bt);
		Activity upgrade = AppFlow.press(R.id.software_upgrade_bt);
		assertEquals(upgrade.getString(R.string.fw_no_oad), text(upgrade, R.id.fw_status));
		// The header is well formed (version 1, 4 words = 16 bytes, matching the array's length),
		// so only the missing OAD service can keep the program button disabled.
		choose(upgrade, new byte[] {0, 0, 0, 0, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		assertFalse(upgrade.findViewById(R.id.fw_program_bt).isEnabled());
	}
}
