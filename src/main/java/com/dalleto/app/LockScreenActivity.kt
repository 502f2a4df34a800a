/*
 * Shows battery level, status and detail rows in a full-screen activity that can appear over the
 * keyguard and turn the display on. onCreate sets the window flags and tap-to-close. onStart
 * registers one receiver and draws once, and onStop unregisters it. Battery updates re-render
 * through render(), while unplugging closes the activity, so it stays up only while power is
 * connected.
 */
package com.dalleto.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class LockScreenActivity : AppCompatActivity() {

    /**
     * Registered in onStart and removed in onStop, so it fires only while the activity is visible.
     * Every action other than power disconnect is treated as a battery update.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_POWER_DISCONNECTED) {
                // Charger pulled → drop the lock screen immediately.
                finish()
            } else {
                render()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27 on. Older releases get the same
        // effect from the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_lock)
        // Tap the content to dismiss.
        findViewById<LinearLayout>(R.id.lockContent).setOnClickListener { finish() }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Drawing here fills the views before the first broadcast arrives, so they never show
        // layout defaults.
        render()
        // Clear the alert notification while the full-screen UI is showing.
        getSystemService(NotificationManager::class.java).cancel(BatteryService.NOTIF_LOCK)
    }

    override fun onStop() {
        // Any exception from unregistering is swallowed, so super.onStop always runs.
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
        super.onStop()
    }

    private fun render() {
        val info = BatteryInfo.readSynced(this)
        findViewById<TextView>(R.id.lockLevel).text = "${info.level}%"
        findViewById<TextView>(R.id.lockStatus).text = "${info.statusName}  •  ${info.speedLabel}"
        findViewById<ProgressBar>(R.id.lockBar).progress = info.level
        fillRows(findViewById(R.id.lockRows), info.rows())
    }
}
