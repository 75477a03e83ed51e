package com.galrelin.guardian.history

/**
 * 一条提示历史记录；source 可为空。
 */
data class AlertRecord(
    val id: Long,
    val packageName: String,
    val appName: String,
    val level: String,
    val source: String?,
    val occurredAt: Long
)
