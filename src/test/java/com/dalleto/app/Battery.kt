/*
 * Gives the app a battery state the way the system does: the sticky ACTION_BATTERY_CHANGED
 * broadcast with its extras, and BatteryManager's current property. Used by the tests and Start.
 */
package com.dalleto.app

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun setBattery(
    level: Int = 80,
    plugged: Int = 1,
    status: Int = BatteryManager.BATTERY_STATUS_CHARGING,
    current: Int = 1_500_000,
    voltage: Int = 4200,
    temp: Int = 315
) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, current)
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        .putExtra(BatteryManager.EXTRA_STATUS, status)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temp)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"))
    later()
}

/** Runs the main looper's due work after moving Robolectric's clock, which the app's code reads, on by [time]. */
fun later(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)
