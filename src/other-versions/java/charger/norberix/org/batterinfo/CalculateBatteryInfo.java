/*
 * Singleton that samples a current value from AmpereReader every 100 ms on handlerMid and keeps
 * both the samples and their running sum. After calculate() starts it, the main run() fires after
 * 500 ms and then every updateInterval. Each time, it stops sampling and averages the samples near
 * the mean. It stores that value as positive while charging and negative otherwise, notifies the
 * listeners, and then clears the samples and restarts sampling.
 */
package charger.norberix.org.batterinfo;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CalculateBatteryInfo implements Runnable {

	/**
	 * Delay in milliseconds between reports after the first one.
	 */
	private int updateInterval = 5000;
	static String TAG = CalculateBatteryInfo.class.getSimpleName();

	private static CalculateBatteryInfo calculateBatteryInfo;

	private BatteryState batteryState;
	private List<CustomBatteryInfoListener> listeners;
	private Handler handler;
	private Handler handlerMid;
	private Context context;

	private int numMeasure = 0;
	private List<Long> set = new ArrayList<Long>();
	private long sumValue = 0;
	private long midValue = 0;

	private CalculateBatteryInfo(Context context) {
		batteryState = new BatteryState(context);
		this.context = context;

		this.handler = new Handler();
		this.handlerMid = new Handler();
		listeners = new ArrayList<CustomBatteryInfoListener>();

	}

	/**
	 * Only the first caller's context is kept, and later arguments are ignored.
	 */
	public static CalculateBatteryInfo getInstance(Context context) {
		if (calculateBatteryInfo == null) {
			calculateBatteryInfo = new CalculateBatteryInfo(context);
		}
		return calculateBatteryInfo;
	}

	// Averages only the samples that lie close to the overall mean
	private long optimizeSet(List<Long> array) {
		long sum = 0;
		int count = 0;
		int size = array.size();
		if (size <= 0) {
			return 0;
		}
		long sMid = Math.abs(sumValue / size);
		for (Long num : array) {
			// Comparing magnitudes treats negative readings like positive ones. Example: for 600,
			// 620 and 900 the mean is 706, so only 620 lies within 100 and 620 is returned.
			if (Math.abs(Math.abs(num) - sMid) < 100) {
				sum += num;
				count++;
			}
		}
		// When no sample is close enough, the plain mean is used instead.
		if (count == 0) {
			return sumValue / size;
		}

		return sum / count;
	}

	private Runnable runnableCalMiddle = new Runnable() {

		private long currentVal = 0;

		public void run() {
			currentVal = AmpereReader.getValueFromKernel();
			Log.d(TAG, "" + currentVal);
			set.add(currentVal);
			sumValue += currentVal;
			handlerMid.postDelayed(this, 100);
		}
	};

	public void addOnCustomBatteryInfoListener(CustomBatteryInfoListener listener) {
		listeners.add(listener);
	}

	public void calculate() {
		// Dropping a pending report keeps repeated calls from running two report loops.
		handler.removeCallbacks(this);
		handlerMid.post(runnableCalMiddle);
		handler.postDelayed(this, 500);
	}

	public void removeOnCustomBatteryInfoListener(CustomBatteryInfoListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void run() {
		// Sampling stops first so that the list and sum stay fixed while they are averaged.
		handlerMid.removeCallbacks(runnableCalMiddle);

		batteryState.update();

		if (batteryState.getChargingStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
			batteryState.setAmpere(Math.abs(optimizeSet(set)));
			// The min/max range is updated only while charging.
			batteryState.setMinMaxAmpere(batteryState.getAmpere());
		} else {
			batteryState.setAmpere(-Math.abs(optimizeSet(set)));
		}

		for (CustomBatteryInfoListener listener : listeners) {
			if (listener != null) {
				listener.onReceive(batteryState);
			}
		}

		// The next average starts from fresh samples.
		set.clear();
		sumValue = 0;
		handlerMid.post(runnableCalMiddle);
		handler.postDelayed(this, updateInterval);
	}
}
