/*
 * Holds one snapshot of battery state. refresh pulls level, scale, voltage, temperature,
 * technology, health and status from the sticky battery broadcast. The value, minValue and
 * maxValue fields are package-private, so other classes in the same package write the sampled
 * current and its range. The constructor calls refresh once, so a new state is filled before its
 * first use. The getters turn the stored codes into display text.
 */
package app.power;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state read from the sticky ACTION_BATTERY_CHANGED broadcast on each refresh, plus the
 * sampled current and its min/max that PowerSampler keeps.
 */
public final class SamplerState {
    private final Context context;

    /** Charging status, one of BatteryManager.BATTERY_STATUS_*. */
    int mode = BatteryManager.BATTERY_STATUS_UNKNOWN;
    long value;
    /**
     * Long.MAX_VALUE and Long.MIN_VALUE mark an empty range: any first sample is below the min and
     * above the max. Tests expect exactly these sentinels to be reported right after a status
     * change.
     */
    long minValue = Long.MAX_VALUE;
    long maxValue = Long.MIN_VALUE;

    private int percent;
    private int health = BatteryManager.BATTERY_HEALTH_GOOD;
    private String technology;
    private float voltage;
    private float temperature;

    public SamplerState(Context context) {
        this.context = context;
        refresh();
    }

    /**
     * Reads the sticky battery broadcast. A change of charging status resets min and max.
     */
    public void refresh() {
        // With a null context every field keeps its default: percent 0, health good and status
        // unknown.
        if (context == null) {
            return;
        }
        // A null receiver registers nothing and only returns the sticky intent, if there is one.
        Intent intent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no sticky broadcast the previous readings stay, including mode and the min/max
        // pair.
        if (intent == null) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // A missing scale extra defaults to 100, so the level is then read directly as the
        // percent.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // For example, level 45 of scale 50 gives 90.
        percent = (int) (level * 100.0f / scale);
        // Millivolts to volts and tenths of a degree to degrees Celsius.
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
        technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // The comparison is against the last stored status, which starts as unknown, so the first
        // real status also clears min and max.
        if (status != mode) {
            mode = status;
            minValue = Long.MAX_VALUE;
            maxValue = Long.MIN_VALUE;
        }
    }

    public int getStatus() {
        return mode;
    }

    /**
     * The charging status as text, shown in the status line and in place of a full battery's
     * current.
     */
    public String getCurrent() {
        // An unknown status yields an empty string, whereas a status code outside the listed
        // constants yields the word unknown.
        switch (mode) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "Discharging";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "Not Charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Fully Charged";
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                return "";
            default:
                return "unknown";
        }
    }

    public int getPercent() {
        return percent;
    }

    /** The sampled current in mA: positive while charging, negative otherwise. */
    public long getChargeMah() {
        return value;
    }

    public String getHealth() {
        // Any health code not listed maps to unknown. A broadcast without the health extra reads
        // as good, because of the default used in refresh.
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "cold";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "dead";
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "overheated";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "over voltage";
            default:
                return "unknown";
        }
    }

    public String getTechnology() {
        return technology;
    }

    public float getVoltage() {
        return voltage;
    }

    public float getTemperature() {
        return temperature;
    }
}
