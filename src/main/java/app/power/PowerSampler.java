package app.power;

import android.content.Context;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for a power sampling method
 */
public abstract class PowerSampler implements Runnable {
    private static final String TAG = "PowerSampler";
    private static PowerSampler instance;

    private boolean repeating;             // periodic sampling
    protected Context context;           // context for sources
    private SamplerState state;         // sample state reported to listeners
    private List<StateListener> listeners;     // listener

    private Handler resultHandler;
    private Handler sampleHandler;

    /**
     * This is the response interface for sample result.
     */
    public interface SampleListener {

        /**
         * Callback method that is being called with a sample value.
         *
         * @param sourceType type of sample source
         * @param value      sample value
         * @param valid      true: every sample could be read during the collection
         */
        void onResult(PowerMonitor.SourceType sourceType, long value, boolean valid);
    }

    /**
     * Both Handlers bind to the calling thread's Looper, so this must run on a thread that has
     * one. Sampling, averaging and listener calls all then happen on that thread.
     */
    protected PowerSampler(Context context, boolean repeating) {
        state = new SamplerState(context);
        this.context = context;
        this.resultHandler = new Handler();
        //event runner
        this.sampleHandler = new Handler();
        listeners = new ArrayList<>();
        this.repeating = repeating;
    }

    /**
     * Sample for two seconds to get this source's average power usage.
     */
    public final void measureAverage(final SampleListener listener) {
        // Ticks about every 80 ms for 2 s, which is roughly 25 reads. A failed read counts as 0
        // and marks the whole result invalid. It fills the shared samples list, which
        // computeAverage clears.
        CountDownTimer sampleTimer = new CountDownTimer(2000, 80) {

            private Long sample = 0L;
            boolean valid = true;

            @Override
            public final void onTick(long millisUntilFinished) {
                sample = readSample();

                if (sample == null) {
                    valid = false;
                    sample = 0L;
                }
                samples.add(sample);
                mSampleSum += sample;
            }

            @Override
            public final void onFinish() {
                listener.onResult(getSource(), computeAverage(samples), valid);
            }
        };
        sampleTimer.start();
    }

    private long lastAverage = 0;               // last computed average
    private int counter = 0;
    private ArrayList<Long> samples = new ArrayList<Long>();
    private long mSampleSum = 0;
    private int interval = 2000;            // Sampling interval (ms)
    private boolean stopped;
    /**
     * With more than 10 samples, each value is replaced by the median of the 5 around it. This
     * drops two values at each end, so 11 samples give 7 medians. Otherwise the plain mean is
     * taken. The division truncates. The samples field is cleared afterwards.
     */
    private long computeAverage(List<Long> samples) {
        int sampleCount = samples.size();
        if (sampleCount <= 0) {
            return 0;
        }

        int sum = 0;
        List<Long> filtered;
        /*
         * average of 5 slide median
         */
        final int windowSize = 5;
        if (sampleCount > (windowSize * 2)) {
            List<Long> result = new ArrayList<>();
            filtered = result;

            for (int i = windowSize / 2; i < samples.size() - windowSize / 2; i++) {
                /*
                 * do the median
                 */
                long[] window = new long[windowSize];
                for (int s = 0; s < windowSize; s++) {
                    window[s] = samples.get(i - windowSize / 2 + s);
                }

                //selection sort up to the middle element
                for (int m = 0; m < windowSize / 2 + 1; m++) {
                    int lowIndex = m;
                    for (int n = m + 1; n < windowSize; n++) {
                        if (window[n] < window[lowIndex]) {
                            lowIndex = n;
                        }
                    }
                    //swap it
                    long tmp = window[m];
                    window[m] = window[lowIndex];
                    window[lowIndex] = tmp;
                }
                result.add(window[windowSize / 2]);
            }
        } else {
            filtered = samples;
        }

        for (Long x : filtered) {
            sum = (int) (sum + x);
        }
        lastAverage = sum / filtered.size();

        samples.clear();
        return lastAverage;
    }

    public final void addListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * Start the sampling.
     */
    public final void start() {
        // Drops a pending result and sample so that only the new loop and 500 ms result run.
        resultHandler.removeCallbacks(this);
        sampleHandler.removeCallbacks(this.sampleRunnable);
        stopped = false;
        // At one read per 100 ms, the first result sees about 5 samples, so it is a plain mean.
        // Later 2 s intervals see about 20 samples and get the median filter.
        sampleHandler.post(this.sampleRunnable);
        /* Wait 500ms before calculating the first result */
        resultHandler.postDelayed(this, 500);
    }

    /**
     * Stop the sampling and remove all listeners.
     */
    public final void reset() {
        listeners.clear();
        stop();
    }

    private Runnable sampleRunnable = new Runnable() {
        private Long sample = 0l;

        @Override
        public final void run() {
            //sample every 100 ms until stopped
            sample = readSample();

            if (sample == null) {
                sample = 0L;
            }

            samples.add(sample);
            mSampleSum += sample;

            // Once stopped is set, the loop ends after the current read.
            if (!stopped) {
                sampleHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Reports one averaged result to the listeners. Charging reports the magnitude as positive and
     * widens minValue and maxValue. Any other status reports it negated, with no min or max update.
     * With repeating set, sampling restarts and the next result comes interval ms later.
     */
    @Override
    public void run() {
        //stop the event-runner
        sampleHandler.removeCallbacks(this.sampleRunnable);
        state.refresh();
        // average the collected samples
        long avg=computeAverage(samples);
        // Report state
        if (state.mode == BatteryManager.BATTERY_STATUS_CHARGING) {
            state.value = Math.abs(avg);
            switch (state.mode) {
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    if (state.value > state.minValue) state.minValue = state.value;
                    if (state.value < state.maxValue) state.maxValue = state.value;
                    break;
                default:
                    if (state.value < state.minValue) state.minValue = state.value;
                    if (state.value > state.maxValue) state.maxValue = state.value;
                    break;
            }
        } else {
            state.value = -Math.abs(avg);
        }

        Log.d(TAG, "custom listeners");
        for (StateListener listener : listeners) {
            if (listener != null) listener.onStateChanged(state);
        }
        // Re-post if periodic sampling is enabled
        if (repeating && !stopped) {
            sampleHandler.post(this.sampleRunnable);
            resultHandler.postDelayed(this, interval);
        }
    }

    /**
     * Leaves listeners registered; reset() also removes them.
     */
    public final void stop() {
        stopped = true;
        resultHandler.removeCallbacks(this);
        sampleHandler.removeCallbacks(this.sampleRunnable);
    }

    protected abstract Long readSample();

    /**
     * Get the source type
     *
     * @return source type
     */
    protected abstract PowerMonitor.SourceType getSource();
}
