/*
 * Renders one screen of the app to a PNG. It posts a complete sticky battery broadcast, then
 * builds the activity with the launcher intent or with the action taken from the action property.
 * It lets three seconds of main-looper time pass so that delayed work settles. Finally it draws
 * the decor view into a bitmap and writes it to the path given by the screen property.
 */
package org.norberix.rootchecker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app in its host, Robolectric, as the launcher does (or with the launch action given
 * in -Daction=...), and renders the screen it shows to target/screen.png. Not a test: the README's
 * start command runs it by name, and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        // An unset or empty action property keeps ACTION_MAIN.
        System.getProperty("action")?.takeIf { it.isNotEmpty() }?.let { intent.action = it }
        // Robolectric's device has no battery: it gets a plain one, as a phone always has.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300))
        val activity = Robolectric.buildActivity(RootCheckerActivity::class.java, intent).setup().get()
        // Three seconds covers the 2 s source detection seen in the battery tests, so a battery
        // screen shows its readings.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val root = activity.window.decorView
        // The decor view has a real size because the native graphics mode and the fixed 360 by 640
        // dp qualifiers lay it out. createBitmap rejects a width or height of 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen", "target/screen.png")).absoluteFile
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${intent.action} written to $file")
    }
}
