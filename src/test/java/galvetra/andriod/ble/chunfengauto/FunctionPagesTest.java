/*
 * Opens each function page from DeviceActivity and checks what it shows. The description page text
 * is checked, and the test page is checked against the controller's brightness and without a
 * device.
 */
package galvetra.andriod.ble.chunfengauto;

import static galvetra.andriod.ble.chunfengauto.AppFlow.text;
import static galvetra.andriod.ble.stubs.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;

import galvetra.andriod.ble.stubs.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionPagesTest {

	@After
	public void stop() {
		AppStart.stop();
	}

	@Test
	public void descriptionPageDescribesTheSettings() {
		AppFlow.openDevice();
		Activity description = AppFlow.press(R.id.fun_description_bt);
		assertTrue(AppStart.screen(description).contains("Induction light-off time: how long it must stay bright before the lights go off, 5-15 s."));
	}

	@Test
	public void testPageFollowsTheControllersBrightness() {
		AppFlow.openDevice();
		Activity test = AppFlow.press(R.id.fun_test_bt);
		SeekBar bar = (SeekBar) test.findViewById(R.id.test_brightness_bar);
		// A brightness of 45.6 gives its first two characters, 45, for both the label and the bar.
		assertTrue(waitFor(() -> text(test, R.id.test_brightness_tx).equals("Brightness(45%)"), 3000));
		assertEquals(45, bar.getProgress());
		AppFlow.controller.setBrightness(3.4);
		// 3.4 reads as "03", so the label keeps the zero and the bar is at 3.
		assertTrue(waitFor(() -> text(test, R.id.test_brightness_tx).equals("Brightness(03%)"), 3000));
		assertEquals(3, bar.getProgress());
	}

	@Test
	public void testPageShowsDashesWithoutADevice() {
		AppStart.start(true);
		AppFlow.press(R.id.demo_bt);
		Activity test = AppFlow.press(R.id.fun_test_bt);
		AppStart.run(1200);
		// In demo mode char3 is missing, so no read happens and the label keeps its dashes.
		assertEquals("Brightness(--%)", text(test, R.id.test_brightness_tx));
	}
}
