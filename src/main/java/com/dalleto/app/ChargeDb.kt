/*
 * Persists finished charging sessions in one SQLite table and reads them back as Session objects,
 * newest first. insert, all and clear each open the helper's database when called. The helper is
 * built on the application context, so short-lived instances created by callers never hold on to
 * an activity.
 */
package com.dalleto.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Plain SQLite store for finished charging sessions. */
class ChargeDb(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "charge_history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // minutes is stored exactly as the Session supplies it and is not derived from the two
        // timestamps.
        db.execSQL("""CREATE TABLE sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                start_time INTEGER NOT NULL,
                end_time INTEGER NOT NULL,
                start_level INTEGER NOT NULL,
                end_level INTEGER NOT NULL,
                minutes INTEGER NOT NULL
            )""")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(s: Session) {
        writableDatabase.insert("sessions", null, ContentValues().apply {
            put("start_time", s.startTime); put("end_time", s.endTime)
            put("start_level", s.startLevel); put("end_level", s.endLevel)
            put("minutes", s.minutes)
        })
    }

    /**
     * The column order in this SELECT must match the indices 0 to 5 passed to the Session
     * constructor.
     */
    fun all(): List<Session> {
        val out = ArrayList<Session>()
        readableDatabase.rawQuery(
            "SELECT id,start_time,end_time,start_level,end_level,minutes " +
                "FROM sessions ORDER BY start_time DESC", null).use { c ->
            while (c.moveToNext()) out.add(
                Session(c.getLong(0), c.getLong(1), c.getLong(2),
                    c.getInt(3), c.getInt(4), c.getInt(5)))
        }
        return out
    }

    /**
     * Deleting with a null where clause removes every row; AUTOINCREMENT keeps new ids from
     * reusing old ones.
     */
    fun clear() { writableDatabase.delete("sessions", null, null) }
}
