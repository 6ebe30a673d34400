/*
 * Supplies PowerSampler with readings taken from the battery manager system service through
 * PowerReader, and tags each reading as the battery manager source.
 */
package app.power;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

/**
 * Power sampler reading its values through the battery manager API.
 */
public final class BatteryManagerSampler extends PowerSampler {
    protected BatteryManagerSampler(Context context, boolean repeating) {
        super(context, repeating);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected final Long readSample() {
        Long mAmperes;
        // With no context the sample is null. PowerSampler records a null as 0, and measureAverage
        // then reports the run as invalid.
        if (context != null) {
            mAmperes = PowerReader.getAmperesFromBatteryManager((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE));
        } else {
            mAmperes = null;
        }
        return mAmperes;
    }

    @Override
    protected final PowerMonitor.SourceType getSource() {
        return PowerMonitor.SourceType.FromBatteryManager;
    }
}
