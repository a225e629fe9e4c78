package galvetra.andriod.ble.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import galvetra.andriod.ble.chunfengauto.MainActivity;
import galvetra.andriod.ble.common.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Start harness: runs the app in Robolectric, the host, beside the controller stand-in. It does
 * only the system's part: grants the Bluetooth permissions, offers BLE, creates BluetoothLeService
 * for bindService, lets the scan see the stand-in, starts the activities the app asks for and runs
 * the main looper. Run it as `mvn -q test -Dtest=AppStart`; it prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	@Test
	public void start() {
		start(true);
		run(500);
		System.out.println(screen(top()));
		stop();
	}

	/** Starts the app at MainActivity with the stand-in in range, and returns the stand-in. */
	public static HeadlightController start(boolean bleSupported) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleSupported);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		HeadlightController controller = new HeadlightController(adapter());
		activities.add(Robolectric.buildActivity(MainActivity.class).setup());
		run(100);
		controller.advertise(adapter());
		run(100);
		return controller;
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public static Activity top() {
		return activities.get(activities.size() - 1).get();
	}

	/** Opens the activity that the top one started last, pausing the top one as Android does. */
	public static Activity openNext() {
		Intent intent = shadowOf(top()).getNextStartedActivity();
		activities.get(activities.size() - 1).pause();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			activities.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return top();
	}

	/** Runs the main looper for ms milliseconds while the app's threads go on. */
	public static void run(long ms) {
		waitFor(() -> false, ms);
	}

	/** Runs the main looper until done holds or ms milliseconds pass; returns done. */
	public static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return done.getAsBoolean();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Pauses and destroys every activity, which stops their threads. */
	public static void stop() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (i == activities.size() - 1) {
				c.pause();
			}
			c.stop().destroy();
		}
		activities.clear();
		run(100);
	}

	/** The texts that a view tree shows, a line each; a list shows its items. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		dump(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(v.isEnabled() ? "" : " (disabled)").append('\n');
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++) {
				sb.append("- ").append(String.valueOf(list.getItemAtPosition(i)).replace('\n', ' ')).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
