/*
 * Holds a snapshot of battery and memory readings plus a signed current with its running min and
 * max. update reads the current sticky battery-changed intent, converts its extras into percent,
 * volts and degrees, and re-reads RAM figures from ActivityManager; the constructor calls it once.
 * Callers store the current through setAmpere and setMinMaxAmpere. Each change of charging status
 * resets min and max to out-of-range start values.
 */
package charger.norberix.org.batterinfo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

public class BatteryState {
	private static final String TAG = BatteryState.class.getName();

	/**
	 * Battery charge level in in percents
	 */
	private int level = 0;
	/**
	 * Battery voltage level in Volts
	 */
	private float currentVoltage = 0;
	/**
	 * Battery temperature in Celsius
	 */
	private float temperatureC = 0;
	/**
	 * Battery temperature in Fahrenheit
	 */
	private float temperatureF = 0;
	/**
	 * Battery technology
	 */
	private String technology;
	/**
	 * Battery health
	 */
	private int health = 0;

	/**
	 * @see android.os.BatteryManager#EXTRA_STATUS
	 */
	private int chargingStatus;
	/**
	 * -1 matches no status constant, so the first successful update always calls reset.
	 */
	private int lastChargingStatus = -1;

	private long ampere;

	/**
	 * Both stay 0 until reset first runs.
	 */
	private long maxAmpere;
	private long minAmpere;

	/**
	 * Available RAM in megabytes.
	 */
	private long availableRam;
	
	/**
	 * Total RAM in megabytes, 0 below API 16.
	 */
	private long maxRam;
	
	private long usagePercentRam;

	private Context context;

	public BatteryState(Context ctx) {
		context = ctx;

		update();
	}

	/**
	 * Resets the min and max ampere values after the charging status changed.
	 */
	private void reset() {

		// While discharging the values are negative, so min starts at -100000 and max at 100000;
		// setMinMaxAmpere then keeps the value closest to zero as min and the most negative as
		// max.
		if (chargingStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
			minAmpere = -100000;
			maxAmpere = 100000;
		} else {
			// isMinMaxValueSet treats a minAmpere of 100000 or a maxAmpere of -100000 as not yet set.
			maxAmpere = -100000;
			minAmpere = 100000;
		}
	}

	public long getAmpere() {
		return ampere;
	}
	
	public void setAmpere(long ampere) {
		this.ampere = ampere;
	}

	public long getAvailableRam() {
		return availableRam;
	}

	public int getChargingStatus() {
		return chargingStatus;
	}

	public String getChargingStatusStr() {
		switch (chargingStatus) {
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			return "Discharging";
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			return "Not Charging";
		case BatteryManager.BATTERY_STATUS_CHARGING:
			return "Charging";
		case BatteryManager.BATTERY_STATUS_FULL:
			return "Fully Charged";
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			return "";
		// Codes not listed, and a status that was never read (0), give "unknown".
		default:
			return "unknown";

		}
	}

	public float getCurrentVoltage() {
		return currentVoltage;
	}

	public String getHealthStr() {

		// Health codes not listed here, such as an unspecified failure, stay "unknown".
		String healthStr = "unknown";

		switch (health) {
		case BatteryManager.BATTERY_HEALTH_COLD:
			healthStr = "cold";
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			healthStr = "dead";
			break;
		case BatteryManager.BATTERY_HEALTH_GOOD:
			healthStr = "good";
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			healthStr = "overheated";
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			healthStr = "over voltage";
			break;

		}
		return healthStr;
	}

	public int getHealth() {

		return health;

	}
	
	public int getLevel() {
		return level;
	}

	public long getMaxAmpere() {
		return maxAmpere;
	}

	public long getMaxRam() {
		return maxRam;
	}

	public long getMinAmpere() {
		return minAmpere;
	}

	
	public String getTechnology() {
		return technology;
	}

	public float getTemperatureC() {
		return temperatureC;
	}

	public float getTemperatureF() {
		return temperatureF;
	}

	public long getUsagePercentRam() {
		return usagePercentRam;
	}

	public boolean isMinMaxValueSet() {
		
		boolean bSet = true;
		
		// While discharging the values always count as set
		if(chargingStatus != BatteryManager.BATTERY_STATUS_DISCHARGING
				&& (minAmpere == 100000 || maxAmpere == -100000)){
			bSet = false;
		}
		return bSet;
	}

	public void setMinMaxAmpere(long val) {

		// Example while discharging, from the reset values: -300 sets both min and max; then -200
		// raises min to -200, and -500 lowers max to -500.
		if (chargingStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) { // for
																			// negative
			if (val > minAmpere) {
				minAmpere = val;
			}

			if (val < maxAmpere) {
				maxAmpere = val;
			}
		} else { // For positive
			if (val < minAmpere) {
				minAmpere = val;
			}

			if (val > maxAmpere) {
				maxAmpere = val;
			}
		}
	}

	@SuppressLint("NewApi")
	public void update() {

		Intent batteryIntent = null;
		try {
			// Registering a null receiver just returns the current sticky battery intent, or null,
			// without registering anything.
			batteryIntent = context.getApplicationContext().registerReceiver(
					null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryIntent != null) {

				int rawlevel = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);
				int scale = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_SCALE, 100);
				// For example, a raw level of 45 on a scale of 50 gives 90.
				level = (int) (rawlevel * 100.0f / scale);

				currentVoltage = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;

				// The extra is in tenths of a degree: 305 gives 30.5 C, and 1.8 * 30.5 + 32 = 86.9
				// F.
				temperatureC = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
				
				temperatureF = (float) ((1.8 * temperatureC) + 32.0);

				chargingStatus = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);

				technology = batteryIntent
						.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

				health = batteryIntent.getIntExtra(
						BatteryManager.EXTRA_HEALTH,
						BatteryManager.BATTERY_HEALTH_GOOD);

				// Reset min and max values when the charging status changes
				if (lastChargingStatus != chargingStatus) {
					lastChargingStatus = chargingStatus;
					// reset runs after chargingStatus is updated, so it picks start values for the
					// new status.
					reset();
				}
			}

			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Divides bytes by 1024 * 1024 to get megabytes.
			availableRam = (mi.availMem / 1048576L);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				maxRam = (mi.totalMem / 1048576L);
			} else {
				maxRam = 0; 
			}
			
  		
			if(maxRam > 0){
				// For example, 1500 MB available of 3000 MB gives 100 - 50 = 50 percent; without a
				// total, the previous value stays.
				usagePercentRam = Math.min(100, 100 - (availableRam *  100 / maxRam ));
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
}
