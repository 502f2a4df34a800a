/*
 * Main settings and status screen: it shows battery level, charging speed and detail rows, and
 * holds the switches for the live notification and lock-screen features. render() pulls data from
 * BatteryInfo.readSynced. It runs when a battery broadcast arrives and every two seconds from a
 * handler loop. Both are started in onStart and stopped in onStop, so nothing refreshes while the
 * screen is hidden. Each switch writes its flag to Prefs and then calls BatteryService.start,
 * which is also called once on creation.
 */
package com.dalleto.app

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

class MainActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself two seconds after each render on the main looper. handler.post in onStart
     * starts the chain with an immediate render, and it runs until onStop removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 2000)
        }
    }

    // Re-renders on battery changes while the screen is open.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = render()
    }

    /**
     * Created as a field so the registration happens before the activity is started, which the
     * Activity Result API requires. The grant or denial result is ignored.
     */
    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.root)
        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            insets
        }

        // Posting notifications needs a runtime grant from API 33 on. The prompt is launched only
        // when that grant is not already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        val swLock = findViewById<MaterialSwitch>(R.id.switchLock)
        val swNotif = findViewById<MaterialSwitch>(R.id.switchNotif)
        // The stored values are set before the listeners are attached, so restoring the switch
        // state does not write Prefs or restart the service.
        swLock.isChecked = Prefs.lockScreen(this)
        swNotif.isChecked = Prefs.liveNotification(this)

        swNotif.setOnCheckedChangeListener { _, on ->
            Prefs.setLiveNotification(this, on)
            BatteryService.start(this)
        }
        swLock.setOnCheckedChangeListener { _, on ->
            Prefs.setLockScreen(this, on)
            // Full-screen alerts need special access on Android 14+.
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val nm = getSystemService(NotificationManager::class.java)
                // When full-screen intent access is missing, the system page for this package is
                // opened. The preference stays on either way.
                if (!nm.canUseFullScreenIntent()) {
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:$packageName")
                    ))
                }
            }
            BatteryService.start(this)
        }

        findViewById<MaterialButton>(R.id.previewBtn).setOnClickListener {
            startActivity(Intent(this, LockScreenActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.historyBtn).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        BatteryService.start(this)
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        handler.post(tick)
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
        super.onStop()
    }

    private fun render() {
        val info = BatteryInfo.readSynced(this)

        findViewById<TextView>(R.id.level).text = "${info.level}%"
        findViewById<ProgressBar>(R.id.bar).progress = info.level

        findViewById<TextView>(R.id.statusLine).text = if (info.charging)
            "${info.statusName}  •  ${info.speedLabel}  •  ${info.powerRatioText}"
        else
            info.statusName

        // The charging-speed section is shown only while charging.
        findViewById<LinearLayout>(R.id.powerBox).visibility = if (info.charging) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.powerText).text = info.powerRatioText
        // powerFraction is scaled by 100 and truncated, so 0.737 gives 73.
        findViewById<ProgressBar>(R.id.powerBar).progress = (info.powerFraction * 100).toInt()

        fillRows(findViewById(R.id.batteryRows), info.batteryRows())
        fillRows(findViewById(R.id.chargeRows), info.chargingRows())
    }
}
