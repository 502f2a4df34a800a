/*
 * One test a job of the app (J1 to J9), each started the way Android starts it and checked by what
 * the user sees or gets.
 */
package com.dalleto.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalleto.app"])
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val discharging = BatteryManager.BATTERY_STATUS_DISCHARGING

    /**
     * Changes only the current property, with no broadcast, to show which views re-read the
     * current on their own.
     */
    private fun setCurrent(ua: Int) = shadowOf(app.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, ua)
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    /**
     * Maps each child row of a row container from its label text to its value text.
     */
    private fun rows(a: Activity, id: Int) = a.findViewById<ViewGroup>(id).let { g ->
        (0 until g.childCount).associate { text(g.getChildAt(it), R.id.label) to text(g.getChildAt(it), R.id.value) }
    }
    private fun title(id: Int) = notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun content(id: Int) = notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Takes the next start recorded on the application, so each call sees one start.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun j1LiveStatusScreen() {
        // 1,500 mA × 4.2 V = 6.3 W shows as 6 W in the Normal band; the broadcast carries no
        // charger maximum, so the maximum is the ~6 W estimate and the power bar is full; plugged
        // 2 reads as USB.
        setBattery(level = 45, plugged = 2)
        val screen = main()
        assertEquals("45%", text(screen, R.id.level))
        assertEquals(45, screen.findViewById<ProgressBar>(R.id.bar).progress)
        assertEquals("Charging  •  Normal  •  6 W / ~6 W", text(screen, R.id.statusLine))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.powerBox).visibility)
        assertEquals("6 W / ~6 W", text(screen, R.id.powerText))
        assertTrue(screen.findViewById<ProgressBar>(R.id.powerBar).progress >= 99)
        assertEquals("USB", rows(screen, R.id.chargeRows)["Plug Type"])
        assertEquals("4.20 V", rows(screen, R.id.batteryRows)["Voltage"])

        // A new sticky broadcast updates the open screen; discharging hides the power box and
        // shortens the status line.
        setBattery(level = 44, plugged = 0, status = discharging)
        assertEquals("44%", text(screen, R.id.level))
        assertEquals("Discharging", text(screen, R.id.statusLine))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.powerBox).visibility)

        // No broadcast follows, so the 900 mA row shows the screen re-reads the current as the
        // clock runs two seconds on.
        setCurrent(900_000)
        later(Duration.ofSeconds(2))
        assertEquals("900 mA", rows(screen, R.id.chargeRows)["Current Flow"])
    }

    @Test fun j2LiveNotificationSwitch() {
        setBattery(level = 45)
        // Switching on saves the preference and asks for BatteryService to start.
        main().findViewById<MaterialSwitch>(R.id.switchNotif).performClick()
        assertTrue(Prefs.liveNotification(app))
        assertEquals(BatteryService::class.java.name, startedService())

        // The service is started directly because Robolectric only records the start; the
        // notification shows 6 W / ~6 W, 1,500 mA, 31.5°C and a dash for the unknown ETA, with a
        // 20-line expanded text.
        Robolectric.buildService(BatteryService::class.java).create().startCommand(0, 1)
        assertEquals("45% • Charging", title(BatteryService.NOTIF_ONGOING))
        assertEquals("6 W / ~6 W • 1,500 mA • 31.5°C • ETA —", content(BatteryService.NOTIF_ONGOING))
        val big = notifications.getNotification(BatteryService.NOTIF_ONGOING).extras
            .getCharSequence(Notification.EXTRA_BIG_TEXT).toString().lines()
        assertEquals(20, big.size)
        assertTrue("Voltage: 4.20 V" in big)

        // A new screen reads the switch state from the preference.
        val again = main()
        assertTrue(again.findViewById<MaterialSwitch>(R.id.switchNotif).isChecked)
        // Drains the stops recorded so far, so the next check sees only the stop caused by the
        // click.
        while (shadowOf(app).nextStoppedService != null) continue
        again.findViewById<MaterialSwitch>(R.id.switchNotif).performClick()
        assertFalse(Prefs.liveNotification(app))
        // Switching off saves false, asks for the service to stop and leaves no notification
        // posted.
        assertEquals(BatteryService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun j3LockSwitchAndChargerAlert() {
        setBattery(level = 45)
        val screen = main()
        // Turning on the lock option opens the full-screen intent settings page and asks for the
        // service.
        screen.findViewById<MaterialSwitch>(R.id.switchLock).performClick()
        assertTrue(Prefs.lockScreen(app))
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(screen).nextStartedActivity.action)
        assertEquals(BatteryService::class.java.name, startedService())

        Robolectric.buildService(BatteryService::class.java).create().startCommand(0, 1)
        // With only the lock option on, the ongoing notification carries the monitoring title
        // instead of battery values.
        assertEquals(app.getString(R.string.monitoring), title(BatteryService.NOTIF_ONGOING))
        // A power-connected broadcast, delivered once later() runs the looper, posts the lock
        // alert, whose full-screen intent opens LockScreenActivity; disconnecting cancels it.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        later()
        val alert = notifications.getNotification(BatteryService.NOTIF_LOCK)
        assertEquals(LockScreenActivity::class.java.name,
            shadowOf(alert.fullScreenIntent).savedIntent.component?.className)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        later()
        assertNull(notifications.getNotification(BatteryService.NOTIF_LOCK))
    }

    @Test fun j4LockScreen() {
        setBattery(level = 45, plugged = 2)
        val screen = main()
        // The lock screen is built from the next intent recorded after the preview click and
        // showLockScreen.
        screen.findViewById<View>(R.id.previewBtn).performClick()
        BatteryService.showLockScreen(app)
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, shadowOf(screen).nextStartedActivity)
            .setup().get()
        // The lock screen shows the level, the status without the power part and 20 rows, and no
        // lock alert is left posted.
        assertEquals("45%", text(lock, R.id.lockLevel))
        assertEquals("Charging  •  Normal", text(lock, R.id.lockStatus))
        assertEquals(45, lock.findViewById<ProgressBar>(R.id.lockBar).progress)
        assertEquals(20, lock.findViewById<ViewGroup>(R.id.lockRows).childCount)
        assertNull(notifications.getNotification(BatteryService.NOTIF_LOCK))

        // A newer broadcast updates the open lock screen, and tapping its content closes it.
        setBattery(level = 46, plugged = 2)
        assertEquals("46%", text(lock, R.id.lockLevel))
        lock.findViewById<View>(R.id.lockContent).performClick()
        assertTrue(lock.isFinishing)

        // A lock screen started with no intent still closes when power is disconnected.
        val other = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        later()
        assertTrue(other.isFinishing)
    }

    @Test fun j5ChargeHistory() {
        // Sessions of 45 and 60 minutes; the one starting at 9,000,000 is newer, so it is the
        // first row, and the summary totals 105 minutes as 1h 45m.
        ChargeDb(app).insert(Session(0, 1_000_000, 3_700_000, 20, 50, 45))
        ChargeDb(app).insert(Session(0, 9_000_000, 12_600_000, 30, 90, 60))
        val screen = main()
        screen.findViewById<View>(R.id.historyBtn).performClick()
        val history = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(screen).nextStartedActivity)
            .setup().get()
        val adapter = history.findViewById<RecyclerView>(R.id.list).adapter!!
        assertEquals(2, adapter.itemCount)
        val first = adapter.createViewHolder(FrameLayout(history), 0)
        adapter.bindViewHolder(first, 0)
        assertEquals("30% → 90%  (+60%)", text(first.itemView, R.id.levels))
        assertEquals("2 sessions  •  1h 45m charged in total", text(history, R.id.summary))
        assertEquals(View.GONE, history.findViewById<View>(R.id.empty).visibility)

        // Clear only asks first: the database keeps both rows until the dialog's positive button
        // is pressed and the looper runs.
        history.findViewById<View>(R.id.clearBtn).performClick()
        assertEquals(2, ChargeDb(app).all().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later()
        assertTrue(ChargeDb(app).all().isEmpty())
        // With no sessions left, the empty view shows and the summary is blank.
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.empty).visibility)
        assertEquals("", text(history, R.id.summary))

        // The up button closes the history screen.
        shadowOf(history).clickMenuItem(android.R.id.home)
        assertTrue(history.isFinishing)
    }

    @Test fun j6ChargeSessions() {
        setBattery(level = 40)
        // readSynced also passes each reading to the session tracker, so these two reads open and
        // update a session ten minutes apart.
        BatteryInfo.readSynced(app)
        later(Duration.ofMinutes(10))
        setBattery(level = 50)
        // 40% to 50% in 10 min gives +10% and 1.00 %/min, and the peak is 1,500 mA × 4.2 V = 6.3
        // W.
        val rows = BatteryInfo.readSynced(app).chargingRows().toMap()
        assertEquals("+10%", rows["Charged this session"])
        assertEquals("10m 00s  (40% → 50%)", rows["Session time"])
        assertEquals("6.3 W", rows["Peak power"])
        assertEquals("+1.00 %/min  (+60 %/h)", rows["Measured speed"])

        // Unplugging on the next synced read stores the session as 40% to 50% over 10 minutes.
        setBattery(level = 50, plugged = 0, status = discharging)
        BatteryInfo.readSynced(app)
        val stored = ChargeDb(app).all().single()
        assertEquals(listOf(40, 50, 10), listOf(stored.startLevel, stored.endLevel, stored.minutes))
    }

    @Test fun j7MonitoringService() {
        setBattery(level = 45)
        // With the live preference on, creating the service puts it in the foreground under
        // NOTIF_ONGOING.
        Prefs.setLiveNotification(app, true)
        val controller = Robolectric.buildService(BatteryService::class.java).create()
        assertEquals(BatteryService.NOTIF_ONGOING, shadowOf(controller.get()).lastForegroundNotificationId)
        // A broadcast refreshes the title at once, while a current change with no broadcast shows
        // up within ten seconds.
        setBattery(level = 46)
        assertEquals("46% • Charging", title(BatteryService.NOTIF_ONGOING))
        setCurrent(2_000_000)
        later(Duration.ofSeconds(10))
        assertTrue(content(BatteryService.NOTIF_ONGOING).contains("2,000 mA"))

        // With the preference off, the next start command makes the service stop itself.
        Prefs.setLiveNotification(app, false)
        controller.startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test fun j8Widget() {
        setBattery(level = 45, plugged = 0, status = discharging)
        // The lock preference is on, and the update is expected to start BatteryService; earlier
        // starts are cleared so only that one is seen.
        Prefs.setLockScreen(app, true)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(BatteryWidget::class.java, R.layout.widget_battery)
        setBattery(level = 50, plugged = 0, status = discharging)
        shadowOf(app).clearStartedServices()
        // An update broadcast aimed at this widget id; later() lets the provider run.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        later()
        val view = widgets.getViewFor(id)
        assertEquals("50%", text(view, R.id.wLevel))
        // Discharging shows a dash where the speed goes, and the capacity falls back to
        // Robolectric's 1,000 mAh design value.
        assertEquals("Discharging  •  —", text(view, R.id.wStatus))
        assertEquals(50, view.findViewById<ProgressBar>(R.id.wBar).progress)
        assertEquals(listOf("Good", "4.20 V  •  31.5°C", "Capacity  1,000 mAh"),
            listOf(R.id.wLine1, R.id.wLine2, R.id.wLine3).map { text(view, it) })
        assertEquals(BatteryService::class.java.name, startedService())
        // Tapping the widget root opens MainActivity.
        view.findViewById<View>(R.id.wRoot).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // With the service running, a new battery broadcast alone refreshes the widget to 60%.
        Robolectric.buildService(BatteryService::class.java).create()
        setBattery(level = 60)
        assertEquals("60%", text(widgets.getViewFor(id), R.id.wLevel))
    }

    @Test fun j9NotificationPermission() {
        // The first launch asks for the notification permission; once it is granted, a second
        // launch asks for nothing.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main()).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(main()).lastRequestedPermission)
    }
}
