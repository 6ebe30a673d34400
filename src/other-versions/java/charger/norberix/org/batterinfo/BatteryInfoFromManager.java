/*
 * BatteryInfo variant that reads each sample from the system BatteryManager through AmpereReader
 * and tags its results FromBatteryManager.
 */
package charger.norberix.org.batterinfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

public class BatteryInfoFromManager extends BatteryInfo {

	protected BatteryInfoFromManager(Context context, boolean repeatRun) {
		super(context, repeatRun);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected Long getCurrentAmpere() {

		Long result = null;
		// Without a context the reading is null, which the samplers record as 0 and the probe
		// marks as not ok.
		if (context != null) {
			BatteryManager mBattMan = (BatteryManager) context
					.getSystemService(Context.BATTERY_SERVICE);
			result = AmpereReader.getValueFromBattManager(mBattMan);
		}

		return result;
	}

	@Override
	protected BatteryInfoFactory.GetMethod getReadMethod() {
		return BatteryInfoFactory.GetMethod.FromBatteryManager;
	}
}
