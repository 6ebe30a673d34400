/*
 * BatteryInfo variant whose samples come from AmpereReader.getValueFromKernel and whose results
 * are tagged FromKernel.
 */
package charger.norberix.org.batterinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public class BatteryInfoFromKernel extends BatteryInfo {

	protected BatteryInfoFromKernel(Context context, boolean repeatRun) {
		super(context, repeatRun);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected Long getCurrentAmpere() {
		return AmpereReader.getValueFromKernel();
	}

	@Override
	protected BatteryInfoFactory.GetMethod getReadMethod() {
		return BatteryInfoFactory.GetMethod.FromKernel;
	}

}
