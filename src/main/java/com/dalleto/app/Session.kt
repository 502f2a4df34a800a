/*
 * Holds one finished charge session as built by SessionTracker.finish.
 */
package com.dalleto.app

data class Session(
    val id: Long,
    val startTime: Long,   // epoch ms
    val endTime: Long,     // epoch ms
    val startLevel: Int,
    val endLevel: Int,
    val minutes: Int
)
