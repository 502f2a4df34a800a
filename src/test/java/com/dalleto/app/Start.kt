/*
 * The app's start under Robolectric, its host here: it gives the system the battery state from the
 * command line (-Dlevel, -Dplugged, -Dstatus, -Dcurrent, -Dvoltage, -Dtemp), starts the launcher
 * activity that the manifest names, and prints what its screen shows. The README's start command
 * runs it; the pom leaves it out of the test run.
 */
package com.dalleto.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        fun arg(name: String, default: Int) = System.getProperty(name)?.toInt() ?: default
        setBattery(arg("level", 80), arg("plugged", 1), arg("status", 2),
            arg("current", 1_500_000), arg("voltage", 4200), arg("temp", 315))

        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text
        val root = screen.window.decorView
        println("${text(root, R.id.level)}\n${text(root, R.id.statusLine)}")
        for (id in listOf(R.id.chargeRows, R.id.batteryRows)) {
            val rows = screen.findViewById<ViewGroup>(id)
            for (i in 0 until rows.childCount)
                println("${text(rows.getChildAt(i), R.id.label)}: ${text(rows.getChildAt(i), R.id.value)}")
        }
    }
}
