/*
 * Stores the live-notification and lock-screen flags in a private "settings" preferences file.
 * Both read false until set, and monitoring() combines them.
 */
package com.dalleto.app

import android.content.Context
import android.content.SharedPreferences

/** Tiny SharedPreferences wrapper for the two feature toggles. Off by default. */
object Prefs {
    private const val FILE = "settings"
    private const val KEY_NOTIF = "live_notification"
    private const val KEY_LOCK = "lock_screen"

    private fun p(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun lockScreen(ctx: Context): Boolean = p(ctx).getBoolean(KEY_LOCK, false)
    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a read
     * right after sees the new flag.
     */
    fun setLockScreen(ctx: Context, on: Boolean) =
        p(ctx).edit().putBoolean(KEY_LOCK, on).apply()

    fun liveNotification(ctx: Context): Boolean = p(ctx).getBoolean(KEY_NOTIF, false)
    fun setLiveNotification(ctx: Context, on: Boolean) =
        p(ctx).edit().putBoolean(KEY_NOTIF, on).apply()

    /** True if either feature needs background monitoring. */
    fun monitoring(ctx: Context): Boolean = liveNotification(ctx) || lockScreen(ctx)
}
