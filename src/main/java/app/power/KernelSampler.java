/*
 * Supplies PowerSampler with readings that PowerReader takes from the kernel, and tags each
 * reading as the kernel source. Unlike the battery manager sampler, reading a sample never uses
 * the context.
 */
package app.power;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Power sampler reading its values from the kernel.
 */
public final class KernelSampler extends PowerSampler {
    protected KernelSampler(Context context, boolean repeating) {
        super(context, repeating);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final Long readSample() {
        return PowerReader.getAmperesFromKernel();
    }

    @Override
    protected final PowerMonitor.SourceType getSource() {
        return PowerMonitor.SourceType.FromKernel;
    }
}
