/*
 * Samples the battery current through the subclass's getCurrentAmpere, averages the samples and
 * publishes the result. After calculate, runnableCalcAverageAmp adds a sample to mSet every 100 ms
 * while run waits 500 ms. run then ends sampling, stores the average in the BatteryState with a
 * sign taken from the charging status and notifies listeners; when repeating, it restarts sampling
 * and runs again after updateInterval. probeAmpere instead samples through a CountDownTimer for 2
 * s and hands the average to a callback. Both handlers use the constructing thread's Looper, so
 * sampling and run execute on that thread and share mSet without locking.
 */
package charger.norberix.org.batterinfo;

import android.content.Context;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import charger.norberix.org.batterinfo.BatteryInfoFactory.GetMethod;

import java.util.ArrayList;
import java.util.List;

public abstract class BatteryInfo implements Runnable {
	private static final String TAG = BatteryInfo.class.getSimpleName();

	/**
	 * isOk is false when any tick of the probe got a null reading.
	 */
	public interface OnProbeFinishedCallback {
		void onProbeFinished(GetMethod method, long averageAmpere, boolean isOk);
	}

	private BatteryState mBatteryState;
	private Handler mHandler;
	private Handler handlerMid;
	private int duration;
	private int updateInterval = 2000;
	private boolean mIsStopped;
	private final boolean mRepeat;
	protected Context context;
	private static BatteryInfo mBatteryInfo = null;
	private long midValue = 0;
	private int mNumMeasure = 0;
	private ArrayList<Long> mSet = new ArrayList<Long>();
	/**
	 * Grows with every sample and is never reset; only optimizeSetOld reads it.
	 */
	private long sumValue = 0;

	private List<CustomBatteryInfoListener> listeners;

	protected abstract Long getCurrentAmpere();

	protected abstract GetMethod getReadMethod();

	// Samples the current every 100 ms until stopped
	private Runnable runnableCalcAverageAmp = new Runnable() {
		private Long currentVal = 0L;

		@Override
		public void run() {

			currentVal = getCurrentAmpere();

			// A missing reading is recorded as 0, which pulls the average toward zero.
			if (currentVal == null) {
				currentVal = 0L;
			}

			mSet.add(currentVal);
			sumValue += currentVal;
			if (!mIsStopped) {
				// Keeps rescheduling itself; run and stop remove the pending post to end the
				// sampling window.
				handlerMid.postDelayed(this, 100);
			}
		}
	};

	public void probeAmpere(final OnProbeFinishedCallback ondone) {

		new CountDownTimer(2000, 80) {
			private Long currentVal = 0L;
			boolean isOk = true;

			@Override
			public void onTick(long millisUntilFinished) {

				currentVal = getCurrentAmpere();

				if (currentVal == null) {
					currentVal = 0L;
					isOk = false;
				}
				mSet.add(currentVal);
				sumValue += currentVal;
			}

			@Override
			public void onFinish() {

				// optimizeSet also empties mSet, so a later probe or calculate starts from no
				// samples.
				ondone.onProbeFinished(getReadMethod(), optimizeSet(mSet),
						isOk);
			}
		}.start();

	}

	// Median of each window of 5 consecutive values
	ArrayList medianfilter(List<Long> mSet) {

		ArrayList list = new ArrayList();

		long val, tmps[] = new long[5];
		int i, j;

		// n samples give n - 4 medians, for example 12 give 8; fewer than 5 give an empty list.
		for (i = 2; i < mSet.size() - 2; i++) {

			for (j = 0; j < 5; j++) {
				tmps[j] = mSet.get(i - 2 + j);
			}

			// ########### SORTING START #############
			for (int ks = 0; ks < 3; ks++) {
				int min_n = ks;
				for (int kl = ks + 1; kl < 5; kl++) {
					if (tmps[kl] < tmps[min_n]) {
						min_n = kl;
					}
				}
				val = tmps[ks];
				tmps[ks] = tmps[min_n];
				tmps[min_n] = val;
			}
			// ########### SORTING END #############

			list.add(tmps[2]);
		}

		return list;
	}

	long medianAvarged(List<Long> mSet) {

		long sums = 0;
		long val, tmps[] = new long[5];
		int i, j;

		for (i = 2; i < mSet.size() - 2; i++) {

			for (j = 0; j < 5; j++) {
				tmps[j] = mSet.get(i - 2 + j);
			}

			// ########### SORTING START #############
			for (int ks = 0; ks < 3; ks++) {
				int min_n = ks;
				for (int kl = ks + 1; kl < 5; kl++) {
					if (tmps[kl] < tmps[min_n]) {
						min_n = kl;
					}
				}
				val = tmps[ks];
				tmps[ks] = tmps[min_n];
				tmps[min_n] = val;
			}
			// ########### SORTING END #############

			sums += tmps[2];

		}

		// n values give n - 4 medians; fewer than 5 give none and an average of 0.
		return sums / Math.max(1, mSet.size() - 4);
	}

	private long optimizeSet(List<Long> mSet) {
		long value = 0;

		int count = mSet.size();
		if (count <= 0) {
			return value;
		}

		List<Long> list = mSet;
		
		// Only more than 10 samples are median-filtered; for example 12 samples average 8 medians,
		// while 6 samples are averaged as they are.
		if(count > 10){
			list = medianfilter(list);
		}

		int sum = 0;
		for (Long val : list) {
			sum = (int) (sum + val);
		}

		midValue = sum / list.size();
		// Clearing comes after the division because list may be mSet itself.
		mSet.clear();

		return midValue;
	}

	/**
	 * Averages only samples whose magnitude is within 100 of the mean magnitude sumValue / count;
	 * with a mean of 500, 550 is kept and 650 dropped. If no sample qualifies, returns sumValue /
	 * count.
	 */
	private long optimizeSetOld(List<Long> mSet) {
		long value = 0;

		int count = mSet.size();
		if (count <= 0) {
			return value;
		}

		long midVal = (Math.abs(sumValue) / count);
		int sum = 0;
		int sumCount = 0;
		long valMod = 0;
		for (Long val : mSet) {
			valMod = Math.abs(val);
			if (Math.abs(valMod - midVal) < 100) {
				sum += val;
				sumCount++;
			}
		}

		if (sumCount == 0) {
			return sumValue / count;
		} else {
			return sum / sumCount;
		}
	}

	protected BatteryInfo(Context ctx, boolean repeatRun) {
		mBatteryState = new BatteryState(ctx);
		context = ctx;
		mHandler = new Handler();
		handlerMid = new Handler();
		listeners = new ArrayList<CustomBatteryInfoListener>();
		mRepeat = repeatRun;
	}

	public void addOnCustomBatteryInfoListener(CustomBatteryInfoListener listener) {
		listeners.add(listener);
	}

	public void calculate() {
		// Removing a pending run first keeps repeated calls from scheduling it twice.
		mHandler.removeCallbacks(this);
		mIsStopped = false;
		handlerMid.post(runnableCalcAverageAmp);
		mHandler.postDelayed(this, 500);

	}

	public void removeOnCustomBatteryInfoListener(CustomBatteryInfoListener listener) {
		listeners.remove(listener);
	}

	public void removeAllListeners() {
		listeners.clear();
		stop();
	}

	@Override
	public void run() {

		handlerMid.removeCallbacks(runnableCalcAverageAmp);

		mBatteryState.update();
	  
		// While charging, the stored value is the positive magnitude and min/max are tracked; in
		// any other status it is made negative and min/max are left alone.
		if(mBatteryState.getChargingStatus() == BatteryManager.BATTERY_STATUS_CHARGING){
			mBatteryState.setAmpere(Math.abs(optimizeSet(mSet)));
			mBatteryState.setMinMaxAmpere(mBatteryState.getAmpere());
		}
		else{
			mBatteryState.setAmpere(Math.abs(optimizeSet(mSet)) * -1);
		}
		
		Log.d(TAG, "custom listeners");

		for (CustomBatteryInfoListener listener : listeners) {

			if (listener != null) {
				listener.onReceive(mBatteryState);
			}
		}

		// stop sets mIsStopped, so a run already in progress does not restart the cycle.
		if (mRepeat && !mIsStopped) {
			handlerMid.post(runnableCalcAverageAmp);
			mHandler.postDelayed(this, updateInterval);
		}
	}

	public void stop() {
		mIsStopped = true;
		handlerMid.removeCallbacks(runnableCalcAverageAmp);
		mHandler.removeCallbacks(this);
	}
}
