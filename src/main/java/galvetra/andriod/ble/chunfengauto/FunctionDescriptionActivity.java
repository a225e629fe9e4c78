package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.os.Bundle;

/**
 * Describes each function of the settings screen.
 */
public class FunctionDescriptionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_description);
	}
}
