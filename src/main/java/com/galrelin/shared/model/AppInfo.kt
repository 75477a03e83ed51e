package com.galrelin.shared.model

/**
 * 应用信息
 */
data class AppInfo(
    val packageName: String,
    val appName: String,
    val installSource: String?,
    val hasAccessibilityService: Boolean,
    val hasSystemAlertWindow: Boolean,
    val hasScreenCapture: Boolean
)
