/*
 * Robolectric tests for the battery current pipeline. They cover averaging by
 * BatteryManagerSampler, the current and min/max that PowerMonitor's sampler reports with each
 * result, the kernel-file parsers, and source detection. Helpers post a sticky
 * ACTION_BATTERY_CHANGED broadcast for the status and set the shadow BatteryManager's current-now
 * property in microamperes. The tests then advance the main looper so that scheduled reads happen
 * at chosen times. A null current is stored as Long.MIN_VALUE, the value PowerReader treats as
 * unsupported.
 */
package app.power

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBatteryManager
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PowerRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun status(status: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, 50))

    private fun current(raw: Long?) {
        val shadow = Shadow.extract<ShadowBatteryManager>(app.getSystemService(BatteryManager::class.java))
        shadow.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, raw ?: Long.MIN_VALUE)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Runs the 2 s measurement, with the given current from the given tick on (80 ms ticks). */
    private fun measure(vararg steps: Pair<Int, Long?>): Pair<Long, Boolean> {
        var result: Pair<Long, Boolean>? = null
        // Step 0's current is set before the sampler starts, so the very first sample already sees
        // it.
        current(steps[0].second)
        BatteryManagerSampler(app, false).measureAverage { _, value, valid -> result = value to valid }
        var tick = 0
        // Each later step waits until its tick and then switches the current. For example, step 3
        // after tick 0 idles 240 ms, so later samples read the new value.
        for ((at, raw) in steps.drop(1)) {
            idle((at - tick) * 80L); tick = at; current(raw)
        }
        // 2100 ms covers the 2 s measurement plus some margin, so result is set before the
        // non-null assertion.
        idle(2100)
        return result!!
    }

    @Test
    fun longRunsTakeTheMedianOfFiveWindowShortRunsThePlainMean() {
        status(BatteryManager.BATTERY_STATUS_CHARGING)
        // 25 samples with one spike: the 5-wide median drops it (the plain mean would be 1320).
        assertEquals(1000L to true, measure(0 to 1_000_000L, 3 to 9_000_000L, 4 to 1_000_000L))
        // A failed read counts as 0 and marks the measurement invalid.
        assertEquals(false, measure(0 to 1_000_000L, 5 to null, 6 to 1_000_000L).second)

        // The first result of start() comes after 500 ms from 5 samples: plain mean, truncated.
        val sampler = PowerMonitor.create(app, PowerMonitor.SourceType.FromBatteryManager)
        val values = mutableListOf<Long>()
        sampler.addListener { values.add(it.chargeMah) }
        current(1_000_000)
        sampler.start()
        // Suppose the five 100 ms samples read 1000, 1000, 6000, 1000 and 1002 mA. Their mean is
        // 10002 / 5, which truncates to 2000, while a median would give 1000. So the expected 2000
        // shows that this short run takes the plain mean.
        for (raw in listOf(1_000_000L, 6_000_000L, 1_000_000L, 1_002_000L)) { idle(100); current(raw) }
        idle(100)
        assertEquals(listOf(2000L), values)
        sampler.stop()
    }

    @Test
    fun currentIsPositiveWithMinMaxWhileChargingAndNegativeOtherwise() {
        status(BatteryManager.BATTERY_STATUS_CHARGING)
        val sampler = PowerMonitor.create(app, PowerMonitor.SourceType.FromBatteryManager)
        val seen = mutableListOf<List<Long>>()
        sampler.addListener { seen.add(listOf(it.chargeMah, it.minValue, it.maxValue)) }
        // A reading of -1,000,000 µA while charging is still expected to report +1000, so the sign
        // follows the status and not the raw reading.
        current(-1_000_000)
        sampler.start()
        idle(500)
        current(1_500_000); idle(2000)
        // PowerReader's rule leaves a magnitude of 800 unscaled, which matches the expected 800
        // mA.
        current(800); idle(2000)
        status(BatteryManager.BATTERY_STATUS_DISCHARGING)
        current(500_000); idle(2000)
        sampler.stop()
        // After the switch to discharging, refresh resets min and max to the sentinels. They stay
        // at the sentinels while the discharging current is reported as negative.
        assertEquals(listOf(listOf(1000L, 1000L, 1000L), listOf(1500L, 1000L, 1500L), listOf(800L, 800L, 1500L),
            listOf(-500L, Long.MAX_VALUE, Long.MIN_VALUE)), seen)
    }

    @Test
    fun kernelFilesGiveChargeAsIsDischargeNegativeAndLargeValuesInMilliamps() {
        fun keys(text: String) = ProcFileParser.readValue(tmp.newFile().apply { writeText(text) },
            "batt_discharge_current", "batt_chg_current")
        assertEquals(450L, keys("batt_chg_current: 450\nbatt_discharge_current: 35\n"))
        assertEquals(-35L, keys("batt_chg_current: 0\nbatt_discharge_current: 35\n"))
        assertEquals(-35L, keys("voltage: 4100\nbatt_discharge_current: -35\nbatt_chg_current: 9\n"))
        // An unparsable discharge value gives null even beside a valid charge. So does a file with
        // neither key, or no file at all. None of these cases falls back to 0.
        assertNull(keys("batt_discharge_current: n/a\nbatt_chg_current: 9\n"))
        assertNull(keys("voltage: 4100\n"))
        assertNull(ProcFileParser.readValue(File(tmp.root, "missing"), "a", "b"))

        fun line(text: String, divide: Boolean = false) =
            OneLineReader.getValue(tmp.newFile().apply { writeText(text) }, divide)
        // Magnitudes above 10000 are divided by 1000 with truncation, so 1,500,000 becomes 1500
        // and -1,234,567 becomes -1234. 9999 stays as it is, and the divide flag turns even 5000
        // into 5.
        assertEquals(listOf(1500L, -1234L, 9999L, 5L, null), listOf(line("1500000\n"), line("-1234567"),
            line("9999"), line("5000", true), line("n/a")))
    }

    @Test
    fun detectionPrefersBatteryManagerAndOtherwiseFallsBack() {
        val kernel = PowerReader.getAmperesFromKernel()
        // getAmperesFromKernel reads fixed absolute paths on the machine that runs the test, so
        // the expected fallback is worked out from that machine. A null or zero reading there
        // means Unknown.
        val fallback = if (kernel != null && kernel != 0L) PowerMonitor.SourceType.FromKernel
            else PowerMonitor.SourceType.Unknown
        fun detect(raw: Long?): PowerMonitor.SourceType? {
            var found: PowerMonitor.SourceType? = null
            current(raw)
            PowerMonitor.detect(app) { found = it }
            idle(2100)
            return found
        }
        assertEquals(PowerMonitor.SourceType.FromBatteryManager, detect(1_200_000))
        assertEquals(fallback, detect(null))
        // A reading of 0 counts as no reading, so detection falls back here too.
        assertEquals(fallback, detect(0))
    }
}
