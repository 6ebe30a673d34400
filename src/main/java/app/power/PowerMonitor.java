package app.power;

import android.content.Context;

/**
 * Class to monitor power usage.
 */
public final class PowerMonitor {
    /**
     * Types of power sources.
     */
    public enum SourceType {
        /**
         * The codes are fixed values read by fromCode and are unrelated to declaration order.
         * fromCode returns the first match, so the codes must stay unique.
         */
        FromKernel(2), Unknown(0), FromBatteryManager(1);

        private final int code;

        /**
         * Initiate a new source type from its integer value
         *
         * @param code sample source
         */
        SourceType(int code) {
            this.code = code;
        }

        /**
         * Get the integer value of source
         *
         * @return code
         */
        public final int getCode() {
            return code;
        }

        /**
         * Get a source of given integer code
         *
         * @param code value of source
         * @return type of source with given code if found, null instead
         */
        public static SourceType fromCode(int code) {
            // Returns null for a code with no constant, so callers must check for it.
            for (SourceType s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return null;
        }
    }

    static long batteryValue;
    static boolean batteryValid;
    static long kernelValue;
    static boolean kernelValid;
    static int receivedCount;

    /**
     * Instantiate a power sampler with preferred source.
     *
     * @param context    context of PowerSampler
     * @param sampleType preferred source
     * @return instance of sampleType power sampler
     * @throws IllegalArgumentException if invalid sample source
     */
    public static PowerSampler create(Context context, SourceType sampleType) {
        // Unknown falls back to the battery manager sampler. Both samplers repeat. A null
        // sampleType throws NullPointerException at the switch, not IllegalArgumentException.
        PowerSampler sampler = null;
        switch (sampleType) {
            case FromKernel:
                sampler = new KernelSampler(context, true);
                break;
            case FromBatteryManager:
            case Unknown:
                sampler = new BatteryManagerSampler(context, true);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return sampler;
    }

    /**
     * Auto-detect a power source that works on this phone.
     * The following callback will be called asynchronously as soon as the
     * source has been detected.
     *
     * @param context  context for samplers
     * @param callback callback that will be called when detection is finished
     */
    public static void detect(final Context context, final DetectCallback callback) {
        // Results are kept in static fields so that the one listener shared by both samplers can
        // combine them. The counter is reset so the callback fires once both 2 s measurements have
        // reported.
        receivedCount = 0;
        PowerSampler.SampleListener resultListener = new PowerSampler.SampleListener() {
            @Override
            public final void onResult(SourceType sourceType, long value, boolean valid) {
                receivedCount++;
                if (sourceType == SourceType.FromBatteryManager) {
                    batteryValue = value;
                    batteryValid = valid;
                } else if (sourceType == SourceType.FromKernel) {
                    kernelValue = value;
                    kernelValid = valid;
                }
                // The battery manager wins when both sources work. A source counts only if every
                // read succeeded and its average is nonzero. Otherwise Unknown is reported, which
                // create maps to the battery manager sampler.
                if (receivedCount > 1) {
                    if (batteryValid && batteryValue != 0) {
                        callback.onDetected(SourceType.FromBatteryManager);
                    } else if (kernelValid && kernelValue != 0) {
                        callback.onDetected(SourceType.FromKernel);
                    } else {
                        callback.onDetected(SourceType.Unknown);
                    }
                }
            }
        };
        (new KernelSampler(context, false)).measureAverage(resultListener);
        (new BatteryManagerSampler(context, false)).measureAverage(resultListener);
    }

    /**
     * This is the response interface for auto-detection of sampling engine.
     */
    public interface DetectCallback {

        /**
         * Callback that will be called asynchronously when auto-detection is finished.
         *
         * @param sourceType detected sample source
         */
        void onDetected(SourceType sourceType);
    }
}
