/*
 * The app's start under Robolectric, its host here: it gives the system the battery state from the
 * command line (-Dlevel, -Dplugged, -Dstatus, -Dcurrent, -Dvoltage, -Dtemp), starts the launcher
 * activity that the manifest names, and prints what its screen shows. The README's start command
 * runs it; the pom leaves it out of the test run.
 */
package com.dalleto.app

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        fun arg(name: String, default: Int) = System.getProperty(name)?.toInt() ?: default
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, arg("level", 80))
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, arg("plugged", 1))
            .putExtra(BatteryManager.EXTRA_STATUS, arg("status", BatteryManager.BATTERY_STATUS_CHARGING))
            .putExtra(BatteryManager.EXTRA_VOLTAGE, arg("voltage", 4200))
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, arg("temp", 315))
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"))
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, arg("current", 1500000))

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text
        println("${text(screen.window.decorView, R.id.level)}\n${text(screen.window.decorView, R.id.statusLine)}")
        for (id in listOf(R.id.chargeRows, R.id.batteryRows)) {
            val rows = screen.findViewById<ViewGroup>(id)
            for (i in 0 until rows.childCount)
                println("${text(rows.getChildAt(i), R.id.label)}: ${text(rows.getChildAt(i), R.id.value)}")
        }
    }
}
