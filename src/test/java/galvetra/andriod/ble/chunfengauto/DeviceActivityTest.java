/*
 * Checks DeviceActivity in demo mode and after a real connection to the HeadlightController. The
 * status tests compare the brightness, battery and light-state lines with values set on the
 * controller. The last test checks which screen each of the five buttons opens.
 */
package galvetra.andriod.ble.chunfengauto;

import static galvetra.andriod.ble.chunfengauto.AppFlow.text;
import static galvetra.andriod.ble.stubs.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import galvetra.andriod.ble.stubs.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	/**
	 * The first four match, in order, the page classes in eachButtonOpensItsPage; the last opens a
	 * web page.
	 */
	private static final int[] BUTTONS = {R.id.fun_set_bt, R.id.fun_test_bt, R.id.software_upgrade_bt,
			R.id.fun_description_bt, R.id.latest_product_bt};

	@After
	public void stop() {
		AppStart.stop();
	}

	@Test
	public void demoShowsStatusLinesAndFiveButtons() {
		AppStart.start(true);
		DeviceActivity device = (DeviceActivity) AppFlow.press(R.id.demo_bt);
		// Gives the screen 1.2 s to run its timers before the checks.
		AppStart.run(1200);
		assertTrue(MainActivity.demo_act_mode);
		assertEquals("Brightness：-----  Battery Volt.：-----", text(device, R.id.preset_brightness_volt));
		assertEquals(device.getString(R.string.zhengzaiduqushuju_shaohou), text(device, R.id.auto_light_state));
		for (int id : BUTTONS) {
			assertTrue(device.findViewById(id).isEnabled());
		}
		// Demo mode finds no characteristics.
		assertNull(DeviceActivity.gattCharacteristic_char1);
	}

	@Test
	public void connectingFindsTheCharacteristicsAndShowsTheStatus() {
		DeviceActivity device = AppFlow.openDevice();
		assertTrue(!MainActivity.demo_act_mode);
		assertNotNull(DeviceActivity.gattCharacteristic_char9);
		assertNotNull(DeviceActivity.mCharIdentify);
		assertNotNull(DeviceActivity.mCharBlock);
		// The controller's starting values, 45.6 and 12.6, shown with one and two decimals.
		assertTrue(waitFor(() -> text(device, R.id.preset_brightness_volt).equals("Brightness：45.6%  Battery Volt.：12.60V"), 3000));
		assertEquals(device.getString(R.string.quanbudengguanbi), text(device, R.id.auto_light_state));
		for (int id : BUTTONS) {
			assertTrue(device.findViewById(id).isEnabled());
		}
	}

	@Test
	public void statusDropsLeadingZerosAndNamesEachLightState() {
		DeviceActivity device = AppFlow.openDevice();
		AppFlow.controller.setBatteryVolt(9.8);
		// 9.8 V must show as 9.80V and 7.5 as 7.5% with no leading zero.
		AppFlow.controller.setBrightness(7.5);
		AppFlow.controller.setLightState(0x69);
		assertTrue(waitFor(() -> text(device, R.id.preset_brightness_volt).equals("Brightness：7.5%  Battery Volt.：9.80V"), 4000));
		assertTrue(waitFor(() -> text(device, R.id.auto_light_state).equals(device.getString(R.string.shikuandeng_jinguangdeng_qianwudeng_houwudengkaiqi)), 3000));
		// A second state code switches the line to a different string.
		AppFlow.controller.setLightState(0x70);
		assertTrue(waitFor(() -> text(device, R.id.auto_light_state).equals(device.getString(R.string.weifaxianshebei)), 3000));
	}

	@Test
	public void eachButtonOpensItsPage() {
		DeviceActivity device = AppFlow.openDevice();
		Class<?>[] pages = {FunctionSetActivity.class, FunctionTestActivity.class, FwUpdateActivity.class, FunctionDescriptionActivity.class};
		for (int i = 0; i < pages.length; i++) {
			device.findViewById(BUTTONS[i]).performClick();
			// getNextStartedActivity pops each start in turn, so every click is checked against
			// its own page.
			assertEquals(pages[i].getName(), shadowOf(device).getNextStartedActivity().getComponent().getClassName());
		}
		device.findViewById(R.id.latest_product_bt).performClick();
		Intent web = shadowOf(device).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Only the action and the https scheme are checked, not the address.
		assertEquals("https", web.getData().getScheme());
	}
}
