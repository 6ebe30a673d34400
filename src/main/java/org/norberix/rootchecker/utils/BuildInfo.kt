/*
 * Collects device build properties into a string map by reading every public String field of Build
 * through reflection, then adding Android version values and the radio version; it can also open a
 * store page through a view intent.
 */
package org.norberix.rootchecker.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

object BuildInfo {

    @JvmStatic
    fun getBuildInfo(): Map<String, String> {
        val result = HashMap<String, String>()
        fillBuildInfo(result)
        return result
    }

    @JvmStatic
    fun openProVersionInMarket(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=org.norberix.root_checker_pro")))
        } catch (_: Exception) {
            // Failing to open the store is ignored
        }
    }

    @SuppressLint("NewApi")
    @JvmStatic
    private fun fillBuildInfo(buildInfo: HashMap<String, String>) {
        val fields = Build::class.java.fields
        for (field in fields) {
            try {
                if (field.type == String::class.java) {
                    val key = field.name
                    // Build's fields are static, so the object passed to get is ignored and the
                    // class value is read.
                    val result = field.get(String::class.java) as String
                    buildInfo[key] = result
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
        // These puts run after the reflection loop, so they replace any reflected field with the
        // same key.
        buildInfo["CODENAME"] = Build.VERSION.CODENAME
        buildInfo["INCREMENTAL"] = Build.VERSION.INCREMENTAL
        buildInfo["RELEASE"] = Build.VERSION.RELEASE
        buildInfo["SDK_INT"] = "" + Build.VERSION.SDK_INT
        val radioVersion = Build.getRadioVersion()
        // Otherwise any RADIO value already read from Build's fields by reflection stays in the
        // map.
        if (radioVersion != null) {
            buildInfo["RADIO"] = radioVersion
        }
    }
}
