/*
 * Finds the battery current from one of two sources. getAmperesFromKernel tries each listed
 * one-line file that exists, in list order, and returns the first value OneLineReader gives with
 * its divide flag off. If none of those files gives a value, it falls back to the key file, which
 * ProcFileParser reads with the discharge and charge keys. getAmperesFromBatteryManager instead
 * reads the current-now property and scales microamperes down to milliamperes. The class holds no
 * state and cannot be instantiated.
 */
package app.power;

import android.annotation.TargetApi;
import android.os.BatteryManager;
import android.os.Build;

import java.io.File;

/**
 * Reads the battery current in mA, from the kernel's battery files or from BatteryManager.
 */
public final class PowerReader {
    /**
     * One-line files holding the current, in the order they are tried.
     */
    private static final String[] ONE_LINE_FILES = {
            "/sys/class/power_supply/battery/current_now",
            "/sys/class/power_supply/battery/batt_current_now",
            "/sys/class/power_supply/battery/batt_current",
            "/sys/class/power_supply/battery/current_avg",
            "/sys/class/power_supply/Battery/current_now",
            "/sys/class/power_supply/bms/current_now",
    };
    /**
     * "key: value" file with separate charge and discharge lines.
     */
    private static final String KEY_FILE = "/sys/class/power_supply/battery/smem_text";

    private PowerReader() {
    }

    /**
     * Returns null when no kernel file gives a value.
     */
    public static Long getAmperesFromKernel() {
        for (String path : ONE_LINE_FILES) {
            File file = new File(path);
            if (file.exists()) {
                // A file that exists but yields null does not end the search, so the next path in
                // the list is tried.
                Long value = OneLineReader.getValue(file, false);
                if (value != null) {
                    return value;
                }
            }
        }
        File file = new File(KEY_FILE);
        return file.exists() ? ProcFileParser.readValue(file, "batt_discharge_current", "batt_chg_current") : null;
    }

    /**
     * Returns null when the property is not supported (Long.MIN_VALUE). The property is in
     * microamperes; magnitudes above 10000 are divided by 1000, as the one-line reader does.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Long getAmperesFromBatteryManager(BatteryManager batteryManager) {
        if (batteryManager == null) {
            return null;
        }
        long value = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        if (value == Long.MIN_VALUE) {
            return null;
        }
        // For example, 1,500,000 becomes 1500, while 9999 is returned unchanged, so a device that
        // already reports mA passes through. Integer division truncates toward zero, so -1,234,567
        // gives -1234.
        return Math.abs(value) > 10000 ? value / 1000 : value;
    }
}
