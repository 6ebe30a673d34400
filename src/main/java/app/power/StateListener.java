/*
 * Callback interface through which sampled battery readings reach their consumers.
 */
package app.power;

/**
 * Receives the same shared SamplerState on every result of a PowerSampler.
 */
public interface StateListener {
    void onStateChanged(SamplerState batteryState);
}
