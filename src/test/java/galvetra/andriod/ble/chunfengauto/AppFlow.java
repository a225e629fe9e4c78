/*
 * Shared steps for the Robolectric tests: start the app with its HeadlightController, tap the
 * first device, then wait for DeviceActivity and its enabled settings button. Helpers then press
 * buttons and read text views.
 */
package galvetra.andriod.ble.chunfengauto;

import static galvetra.andriod.ble.stubs.AppStart.openNext;
import static galvetra.andriod.ble.stubs.AppStart.top;
import static galvetra.andriod.ble.stubs.AppStart.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import galvetra.andriod.ble.stubs.AppStart;
import galvetra.andriod.ble.stubs.HeadlightController;

/** The user's way in: start, tap the controller in the list, wait for its status. */
class AppFlow {

	/**
	 * The controller from the last openDevice call, which tests use to change what the device
	 * reports.
	 */
	static HeadlightController controller;

	static DeviceActivity openDevice() {
		controller = AppStart.start(true);
		ListView list = (ListView) top().findViewById(R.id.device_list);
		// Taps the first row, which starts the connect call.
		list.performItemClick(null, 0, 0);
		// DeviceActivity is started only after the connected broadcast, so this waits up to 3 s
		// for it.
		assertTrue(waitFor(() -> shadowOf(top()).peekNextStartedActivity() != null, 3000));
		final DeviceActivity device = (DeviceActivity) openNext();
		// Returns once the settings button is enabled, waiting up to 5 s.
		assertTrue(waitFor(() -> device.findViewById(R.id.fun_set_bt).isEnabled(), 5000));
		return device;
	}

	static Activity press(int button) {
		top().findViewById(button).performClick();
		return openNext();
	}

	static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
