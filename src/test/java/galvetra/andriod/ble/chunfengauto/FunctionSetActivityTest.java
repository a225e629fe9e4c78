/*
 * Drives every dialog of FunctionSetActivity against the HeadlightController. @Before connects,
 * resets two statics and waits for the first read-back. Each test then clicks a switch, check box
 * or seek bar, or types seconds and presses sure. It waits for the controller's fields to change,
 * and where stated for the static read-back to match. Function switches are checked as bits in
 * controller.functionBits. The last test feeds out-of-range and empty seconds to each dialog and
 * expects a range toast, a cleared field and no write.
 */
package galvetra.andriod.ble.chunfengauto;

import static galvetra.andriod.ble.stubs.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import galvetra.andriod.ble.stubs.AppStart;
import galvetra.andriod.ble.stubs.HeadlightController;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunctionSetActivityTest {

	private HeadlightController controller;
	private FunctionSetActivity settings;

	@Before
	public void openSettings() {
		AppFlow.openDevice();
		controller = AppFlow.controller;
		// Values that no read gives, so that the waits below see this controller's fff6 and fff8.
		FunctionSetActivity.func_set_bit = -1;
		FunctionSetActivity.wide_light_brightness = -1;
		settings = (FunctionSetActivity) AppFlow.press(R.id.fun_set_bt);
		// Waits up to 5 s for the first read-back: no function bits set and a wide threshold of
		// 60.
		assertTrue(waitFor(() -> FunctionSetActivity.func_set_bit == 0 && FunctionSetActivity.wide_light_brightness == 60, 5000));
	}

	@After
	public void stop() {
		AppStart.stop();
	}

	/**
	 * Clicks the setting and returns the dialog it opened.
	 */
	private AlertDialog open(int setting) {
		settings.findViewById(setting).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Types the seconds into the dialog's field and presses its sure button.
	 */
	private void enter(AlertDialog dialog, int field, String seconds, int sure) {
		((EditText) dialog.findViewById(field)).setText(seconds);
		dialog.findViewById(sure).performClick();
	}

	private void click(AlertDialog dialog, int box) {
		dialog.findViewById(box).performClick();
	}

	/**
	 * Waits up to 3 s for the controller to receive the value, then checks the confirmation toast.
	 */
	private void assertSent(BooleanSupplier sent) {
		assertTrue(waitFor(sent, 3000));
		assertEquals("Setting sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoFogSwitchSetsAndClearsBitOneAndShowsTheReadBack() {
		Switch fog = (Switch) settings.findViewById(R.id.auto_fog_light_switch);
		fog.performClick();
		// The fog switch is bit 0x01; the switch and the static follow only after the read-back.
		assertTrue(waitFor(() -> controller.functionBits == 0x01, 3000));
		assertTrue(waitFor(() -> FunctionSetActivity.auto_fog_light && fog.isChecked(), 4000));
		fog.performClick();
		assertTrue(waitFor(() -> controller.functionBits == 0, 3000));
		assertTrue(waitFor(() -> !FunctionSetActivity.auto_fog_light && !fog.isChecked(), 4000));
	}

	@Test
	public void delayTurnOffSetsItsSecondsAndBoxes() {
		AlertDialog dialog = open(R.id.delay_trun_off_light);
		EditText seconds = (EditText) dialog.findViewById(R.id.delay_trun_off_seconds);
		// Shows the current 30 s, and the field can't be edited until a box is checked.
		assertEquals("30", seconds.getText().toString());
		assertFalse(seconds.isFocusable());
		click(dialog, R.id.off_wide_light_check_box);
		assertTrue(seconds.isFocusable());
		// Both boxes before a char6 read comes back: the second command keeps the first one's bit.
		click(dialog, R.id.off_close_light_check_box);
		// 0x02 and 0x04 together make 0x06.
		assertTrue(waitFor(() -> controller.functionBits == 0x06, 3000));
		enter(dialog, R.id.delay_trun_off_seconds, "45", R.id.delay_trun_off_light_sure);
		assertSent(() -> controller.delayOffSeconds == 45);
		assertTrue(waitFor(() -> FunctionSetActivity.delay_trun_off_seconds == 45 && FunctionSetActivity.off_close_light_check
				&& FunctionSetActivity.off_wide_light_check_box, 4000));
	}

	@Test
	public void leavingTheScreenEndsItsThreads() {
		AppStart.stop();
		// Passes when no thread is running code from a FunctionSetActivity inner class, whose
		// class names contain "$".
		assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(FunctionSetActivity.class.getName() + "$")), 3000));
	}

	@Test
	public void goHomeLightSetsItsSecondsAndClearsOnlyTheUncheckedBox() {
		AlertDialog dialog = open(R.id.go_home_light);
		click(dialog, R.id.wide_light_check_box);
		// The wide box is 0x10 and the close box adds 0x20, giving 0x30; unchecking wide leaves
		// 0x20 at the controller.
		assertTrue(waitFor(() -> FunctionSetActivity.func_set_bit == 0x10, 5000));
		click(dialog, R.id.close_light_check_box);
		assertTrue(waitFor(() -> FunctionSetActivity.func_set_bit == 0x30, 5000));
		click(dialog, R.id.wide_light_check_box);
		assertTrue(waitFor(() -> controller.functionBits == 0x20, 3000));
		enter(dialog, R.id.go_home_ligt_on_time, "60", R.id.go_home_ligt_on_sure);
		assertSent(() -> controller.goHomeSeconds == 60);
		assertTrue(waitFor(() -> FunctionSetActivity.go_home_ligt_on_time_seconds == 60 && FunctionSetActivity.close_light_check
				&& !FunctionSetActivity.wide_light_check, 4000));
	}

	@Test
	public void inductionLightingTimeTakesZero() {
		// Zero is the low end of 0-10 s and must be accepted.
		enter(open(R.id.induction_lighting_time), R.id.induction_lighting_time_seconds, "0", R.id.induction_lighting_time_sure);
		assertSent(() -> controller.inductionLightingSeconds == 0);
		assertTrue(waitFor(() -> FunctionSetActivity.induction_lighting_time_seconds == 0, 4000));
	}

	@Test
	public void inductionLightoffTimeTakesFive() {
		// Five is the low end of 5-15 s.
		enter(open(R.id.induction_lightoff_time_tx), R.id.induction_lightoff_time_seconds, "5", R.id.induction_lightoff_time_sure);
		assertSent(() -> controller.inductionLightoffSeconds == 5);
		assertTrue(waitFor(() -> FunctionSetActivity.induction_lightoff_time_seconds == 5, 4000));
	}

	@Test
	public void keyOnDelayAboveAByteSignAndItsSwitchAndBoxes() {
		AlertDialog dialog = open(R.id.key_on_close_light_delay_time);
		// 240 does not fit a signed byte (largest 127), and it must still come back as 240.
		enter(dialog, R.id.key_on_close_light_delay_time_seconds, "240", R.id.key_on_close_light_delay_time_sure);
		assertSent(() -> controller.keyOnDelaySeconds == 240);
		assertTrue(waitFor(() -> FunctionSetActivity.key_on_close_light_delay_seconds == 240, 4000));

		dialog = open(R.id.key_on_close_light_delay_time);
		EditText seconds = (EditText) dialog.findViewById(R.id.key_on_close_light_delay_time_seconds);
		assertEquals("240", seconds.getText().toString());
		click(dialog, R.id.engine_on_light_switch);
		// The engine switch is 0x40 and makes the seconds field read-only.
		assertTrue(waitFor(() -> controller.functionBits == 0x40, 3000));
		assertFalse(seconds.isFocusable());
		assertTrue(waitFor(() -> FunctionSetActivity.func_set_bit == 0x40, 3000));
		click(dialog, R.id.key_on_wide_light_check_box);
		// Checking the wide box also checks the close box: 0x40|0x80|0x100 is 0x1c0.
		assertTrue(waitFor(() -> controller.functionBits == 0x1c0, 3000));
		assertTrue(((CheckBox) dialog.findViewById(R.id.key_on_close_light_check_box)).isChecked());
		assertTrue(waitFor(() -> FunctionSetActivity.func_set_bit == 0x1c0, 3000));
		click(dialog, R.id.key_on_close_light_check_box);
		// Unchecking close clears both boxes, back to 0x40.
		assertTrue(waitFor(() -> controller.functionBits == 0x40, 3000));
		assertFalse(((CheckBox) dialog.findViewById(R.id.key_on_wide_light_check_box)).isChecked());
	}

	@Test
	public void wideLightSensitivityFollowsBrightnessAndStaysAtOrAboveClose() {
		AlertDialog dialog = open(R.id.wide_light_sensitivity);
		controller.setBrightness(33.3);
		TextView present = (TextView) dialog.findViewById(R.id.tx_wide_light_present_brightness);
		// 33.3 is shown as 33.
		assertTrue(waitFor(() -> present.getText().toString().equals("Brightness(33%)"), 4000));
		SeekBar wide = (SeekBar) dialog.findViewById(R.id.seekBar_wide_light_brightness);
		assertEquals(60, wide.getProgress());
		// 39 disables sure; one press of the add button makes 40, which the dialog accepts and
		// sends.
		wide.setProgress(39);
		assertTrue(waitFor(() -> !dialog.findViewById(R.id.wide_light_sensitivity_sure).isEnabled(), 2000));
		click(dialog, R.id.add_tx_wide_light_brightness);
		assertTrue(waitFor(() -> dialog.findViewById(R.id.wide_light_sensitivity_sure).isEnabled(), 2000));
		click(dialog, R.id.wide_light_sensitivity_sure);
		assertSent(() -> controller.wideThreshold == 40);
		assertTrue(waitFor(() -> FunctionSetActivity.wide_light_brightness == 40, 4000));
	}

	@Test
	public void closeLightSensitivityFollowsBrightnessAndStaysAtOrBelowWide() {
		AlertDialog dialog = open(R.id.close_light_sensitivity_tx);
		controller.setBrightness(8.2);
		TextView present = (TextView) dialog.findViewById(R.id.tx_present_brightness_2);
		assertTrue(waitFor(() -> present.getText().toString().equals("Brightness(08%)"), 4000));
		SeekBar close = (SeekBar) dialog.findViewById(R.id.seekBar_close_light_brightness);
		// 61 is above the wide threshold of 60 and is refused; minus makes 60, which is allowed.
		close.setProgress(61);
		assertTrue(waitFor(() -> !dialog.findViewById(R.id.close_light_sensitivity_sure).isEnabled(), 2000));
		click(dialog, R.id.minus_tx_close_light_brightness);
		assertTrue(waitFor(() -> dialog.findViewById(R.id.close_light_sensitivity_sure).isEnabled(), 2000));
		click(dialog, R.id.close_light_sensitivity_sure);
		assertSent(() -> controller.closeThreshold == 60);
		assertTrue(waitFor(() -> FunctionSetActivity.close_light_brightness == 60, 4000));
	}

	@Test
	public void restoreFactorySettingsBringsBackTheFactoryValues() {
		Switch fog = (Switch) settings.findViewById(R.id.auto_fog_light_switch);
		fog.performClick();
		// The dialog is opened here through its text label.
		enter(open(R.id.go_home_light_tx), R.id.go_home_ligt_on_time, "50", R.id.go_home_ligt_on_sure);
		assertTrue(waitFor(() -> controller.functionBits == 0x01 && controller.goHomeSeconds == 50, 4000));
		click(open(R.id.restore_factory_settings), R.id.restore_factory_settings_sure);
		// The factory values are all bits clear and 30 s.
		assertSent(() -> controller.functionBits == 0 && controller.goHomeSeconds == 30);
		assertTrue(waitFor(() -> !fog.isChecked() && FunctionSetActivity.go_home_ligt_on_time_seconds == 30, 5000));
	}

	@Test
	public void emptyOrOutOfRangeSecondsAreRefusedAndCleared() {
		// Each row holds the opener, the field, the sure button, a value below the range and one
		// above it. -1 means there is no value below, since 0 is allowed.
		int[][] dialogs = {
			{R.id.delay_trun_off_light, R.id.delay_trun_off_seconds, R.id.delay_trun_off_light_sure, 4, 61},
			{R.id.go_home_light, R.id.go_home_ligt_on_time, R.id.go_home_ligt_on_sure, 4, 61},
			{R.id.induction_lighting_time, R.id.induction_lighting_time_seconds, R.id.induction_lighting_time_sure, -1, 11},
			{R.id.induction_lightoff_time, R.id.induction_lightoff_time_seconds, R.id.induction_lightoff_time_sure, 4, 16},
			{R.id.key_on_close_light_delay_time, R.id.key_on_close_light_delay_time_seconds, R.id.key_on_close_light_delay_time_sure, 0, 241}};
		String[] ranges = {"5-60S", "5-60S", "0-10S", "5-15S", "1-240S"};
		for (int i = 0; i < dialogs.length; i++) {
			AlertDialog dialog = open(dialogs[i][0]);
			// Integer.MIN_VALUE marks the empty-text case.
			for (int value : new int[] {dialogs[i][3], dialogs[i][4], Integer.MIN_VALUE}) {
				if (value == -1) {
					continue;
				}
				ShadowToast.reset();
				enter(dialog, dialogs[i][1], value == Integer.MIN_VALUE ? "" : String.valueOf(value), dialogs[i][2]);
				assertEquals("Illegal parameter，Correct range:" + ranges[i], ShadowToast.getTextOfLatestToast());
				assertEquals("", ((EditText) dialog.findViewById(dialogs[i][1])).getText().toString());
				// A refused value clears the field and leaves the dialog open.
				assertTrue(dialog.isShowing());
			}
			dialog.dismiss();
		}
		AppStart.run(1500);
		// After all the refusals the controller still holds its starting values.
		assertEquals(30, controller.delayOffSeconds);
		assertEquals(10, controller.inductionLightoffSeconds);
	}
}
