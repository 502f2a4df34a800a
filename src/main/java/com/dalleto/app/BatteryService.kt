/*
 * Runs a foreground service that keeps an ongoing battery notification and the home-screen widgets
 * current, refreshing on every battery or power broadcast and every ten seconds. The companion's
 * start and stop follow Prefs.monitoring, and createChannels must run before any notification is
 * posted. buildOngoing picks either a minimal or a detailed notification from one BatteryInfo.
 * onCreate promotes the service to the foreground, registers the receiver and schedules the tick,
 * and onDestroy removes both and cancels the ongoing notification. The receiver and the tick both
 * call handle, which rereads the battery and pushes that reading to the notification and the
 * widgets.
 */
package com.dalleto.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Locale

/** Foreground service that registers the battery receiver dynamically and keeps the
 *  ongoing notification and widgets up to date. */
class BatteryService : Service() {

    companion object {
        const val NOTIF_ONGOING = 1
        const val NOTIF_LOCK = 2
        private const val CH_MIN = "monitor"
        private const val CH_LIVE = "live"
        private const val CH_LOCK = "lockscreen"
        /**
         * Polling period that refreshes the display between broadcasts.
         */
        private const val TICK_MS = 10_000L

        fun start(ctx: Context) {
            // When monitoring is off, start turns into stop, so callers can call start alone to
            // match the service to the preference.
            if (!Prefs.monitoring(ctx)) return stop(ctx)
            try {
                // Any failure to start is swallowed so callers such as the widget's onUpdate never
                // crash; the service simply does not run.
                ContextCompat.startForegroundService(ctx, Intent(ctx, BatteryService::class.java))
            } catch (_: Exception) {}
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BatteryService::class.java))
            ctx.getSystemService(NotificationManager::class.java).apply {
                // Both notifications are cancelled explicitly because the lock-screen prompt is
                // posted outside the service and would otherwise survive it.
                cancel(NOTIF_ONGOING); cancel(NOTIF_LOCK)
            }
        }

        fun createChannels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists is harmless, which is why both onCreate and
            // showLockScreen call this.
            nm.createNotificationChannel(NotificationChannel(
                CH_LIVE, ctx.getString(R.string.ch_live), NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            nm.createNotificationChannel(NotificationChannel(
                CH_MIN, ctx.getString(R.string.ch_monitor), NotificationManager.IMPORTANCE_MIN).apply {
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            })
            nm.createNotificationChannel(NotificationChannel(
                CH_LOCK, ctx.getString(R.string.ch_lock), NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null); enableVibration(false); setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
        }

        /**
         * Request code 0 keeps this PendingIntent apart from the widget's intent to the same
         * activity, which uses code 2.
         */
        private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        fun buildOngoing(ctx: Context, info: BatteryInfo): Notification {
            // Even with the live display turned off, a foreground service still needs a
            // notification, so a bare min-priority one is returned.
            if (!Prefs.liveNotification(ctx)) {
                return NotificationCompat.Builder(ctx, CH_MIN)
                    .setSmallIcon(R.drawable.ic_stat_battery)
                    .setContentTitle(ctx.getString(R.string.monitoring))
                    .setOngoing(true).setSilent(true).setShowWhen(false)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setContentIntent(openApp(ctx)).build()
            }
            val title = "${info.level}% • ${info.statusName}"
            // Locale.US fixes the separators: 1234 mA becomes "1,234 mA" and 31.46 becomes
            // "31.5°C" on any device. Charging shows power, current, temperature and ETA;
            // otherwise it shows capacity, temperature and health.
            val main = if (info.charging)
                "${info.powerRatioText} • ${"%,d".format(Locale.US, info.currentMa)} mA • " +
                    "${"%.1f".format(Locale.US, info.tempC)}°C • ETA ${info.etaText}"
            else
                "${info.capacityText} • ${"%.1f".format(Locale.US, info.tempC)}°C • ${info.health}"
            // Expanded text lists every row from info.rows() as "label: value", one per line.
            val big = info.rows().joinToString("\n") { "${it.first}: ${it.second}" }
            return NotificationCompat.Builder(ctx, CH_LIVE)
                .setSmallIcon(R.drawable.ic_stat_battery)
                .setContentTitle(title)
                .setContentText(main)
                .setStyle(NotificationCompat.BigTextStyle().bigText(big))
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openApp(ctx)).build()
        }

        fun showLockScreen(ctx: Context) {
            // Channels are created here because this can run from handle before anything else has
            // set them up.
            createChannels(ctx)
            val intent = Intent(ctx, LockScreenActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pi = PendingIntent.getActivity(ctx, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, CH_LOCK)
                .setSmallIcon(R.drawable.ic_stat_battery)
                .setContentTitle(ctx.getString(R.string.charger_connected))
                .setContentText(ctx.getString(R.string.tap_for_details))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(pi, true).setContentIntent(pi)
                .setAutoCancel(true).setTimeoutAfter(15_000).setSilent(true).build()
            // A SecurityException from posting is ignored so a charger event never crashes handle.
            try { ctx.getSystemService(NotificationManager::class.java).notify(NOTIF_LOCK, n) }
            catch (_: SecurityException) {}
        }
    }

    /**
     * The handler uses the main looper, and the receiver also runs on the main thread, so calls to
     * handle never overlap.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        // Each run schedules the next one, forming a chain that onDestroy breaks with
        // removeCallbacks.
        override fun run() { handle(null); handler.postDelayed(this, TICK_MS) }
    }
    private val receiver = object : BroadcastReceiver() {
        // Broadcasts pass their action so handle can react to plug events; ticks pass null.
        override fun onReceive(context: Context, intent: Intent) = handle(intent.action)
    }

    override fun onCreate() {
        super.onCreate()
        createChannels(this)
        // After startForegroundService, the service must call startForeground promptly, so the
        // first notification is built from a direct read.
        val n = buildOngoing(this, BatteryInfo.read(this))
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                // From Android 14, startForeground must be given a foreground service type.
                startForeground(NOTIF_ONGOING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(NOTIF_ONGOING, n)
        } catch (_: Exception) { stopSelf(); return }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
        // soon as it is registered.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        handler.postDelayed(tick, TICK_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The preference is checked again on each start command; START_NOT_STICKY keeps the system
        // from restarting a service the user turned off.
        if (!Prefs.monitoring(this)) {
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY
        }
        handle(null); return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Unregistering throws if onCreate returned before registration, so the exception is
        // ignored.
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
        // A start command after a failed promotion posts the ongoing notification outside the
        // foreground, so it is cancelled here too.
        getSystemService(NotificationManager::class.java).cancel(NOTIF_ONGOING)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Single entry point for both the periodic ticks and battery broadcasts,
     *  reading the battery state via BatteryInfo.readSynced(). */
    private fun handle(action: String?) {
        // A single reading feeds both the notification and every widget, so they always show the
        // same values.
        val b = BatteryInfo.readSynced(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ONGOING, buildOngoing(this, b))
        BatteryWidget.updateAll(this, b)

        when (action) {
            // Plugging in shows the lock-screen prompt only if its preference is on; unplugging
            // removes the prompt. All other actions, and ticks, only refresh.
            Intent.ACTION_POWER_CONNECTED ->
                if (Prefs.lockScreen(this)) showLockScreen(this)
            Intent.ACTION_POWER_DISCONNECTED -> nm.cancel(NOTIF_LOCK)
        }
    }
}
