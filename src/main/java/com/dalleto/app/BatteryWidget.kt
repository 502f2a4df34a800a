/*
 * Renders battery readings into home-screen widgets. The system's onUpdate does a direct read and
 * then makes sure the monitoring service is running. The service calls updateAll with its own
 * reading on every tick or broadcast. Both paths use build, which turns one BatteryInfo into a
 * single RemoteViews applied to every widget id.
 */
package com.dalleto.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.Locale

class BatteryWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = build(context, BatteryInfo.read(context))
        // One RemoteViews object is shared by all widget instances, since they all show the same
        // data.
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, views)
        // Make sure the monitoring service is running.
        BatteryService.start(context)
    }

    companion object {
        /** Push a fresh reading to every placed widget. No-op if none are placed. */
        fun updateAll(ctx: Context, info: BatteryInfo) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, BatteryWidget::class.java))
            if (ids.isEmpty()) return
            val views = build(ctx, info)
            for (id in ids) mgr.updateAppWidget(id, views)
        }

        private fun build(ctx: Context, b: BatteryInfo): RemoteViews =
            RemoteViews(ctx.packageName, R.layout.widget_battery).apply {
                setTextViewText(R.id.wLevel, "${b.level}%")
                setTextViewText(R.id.wStatus, "${b.statusName}  •  ${b.speedLabel}")
                // A maximum of 100 makes the bar fill match the level percentage.
                setProgressBar(R.id.wBar, 100, b.level, false)
                // While charging, the first line shows power and current; otherwise it shows
                // battery health.
                val line1 = if (b.charging)
                    "${b.powerRatioText}  •  ${"%,d".format(Locale.US, b.currentMa)} mA"
                else b.health
                val line2 = "${"%.2f".format(Locale.US, b.voltageV)} V  •  " +
                    "${"%.1f".format(Locale.US, b.tempC)}°C" +
                    if (b.charging && b.etaMin > 0) "  •  ${b.etaText}" else ""
                setTextViewText(R.id.wLine1, line1)
                setTextViewText(R.id.wLine2, line2)
                setTextViewText(R.id.wLine3, "Capacity  ${b.capacityText}")
                // Tap anywhere opens the app.
                val pi = PendingIntent.getActivity(
                    ctx, 2, Intent(ctx, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setOnClickPendingIntent(R.id.wRoot, pi)
            }
    }
}
