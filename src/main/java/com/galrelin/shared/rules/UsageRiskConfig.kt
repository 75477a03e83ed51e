/*
 * Session thresholds are whole minutes; the jump window is five minutes in milliseconds.
 */
package com.galrelin.shared.rules

data class UsageRiskConfig(
    val payMediumMin: Int = 3,
    val payHighMin: Int = 5,
    val otherSessionMin: Int = 5,
    val jumpWindowMs: Long = 5 * 60 * 1000L,
    val jumpHighCount: Int = 2
)
