/*
 * Checks whether today's device usage has reached the configured daily limit and, at most once per
 * local calendar day, reports a MEDIUM event and alerts the user. Cheap gates run first: parent
 * role, a limit of zero or less, missing usage access, and usage below the limit. The mutex guards
 * the stored alert date, so concurrent checks cannot both pass the same-day test. The alert goes
 * to an overlay when that is allowed, otherwise to UsageNotifier.
 */
package com.galrelin.guardian.usage

import android.content.Context
import android.util.Log
import com.galrelin.guardian.network.ApiClient
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.AlertOverlayManager
import com.galrelin.shared.model.RiskLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 每日使用时长监控:
 * 今日累计使用分钟 ≥ 预警值 → 上报一条 USAGE_LIMIT_EXCEEDED [MEDIUM], 并弹出悬浮提醒或通知。
 *
 * 去重: 每自然日最多一次, 记录「今天已报过」的本地日期。
 * 预警值 <= 0 视为不限额, 跳过。
 * 无使用情况访问权限时跳过。
 */
object UsageLimitMonitor {

    private const val TAG = "UsageLimitMonitor"
    const val EVENT_TYPE = "USAGE_LIMIT_EXCEEDED"
    private val mutex = Mutex()

    suspend fun check(context: Context) {
        // 本机是家长端 → 跳过
        if (SettingsManager.role == "PARENT") return
        val limit = SettingsManager.usageLimitMinutes
        if (limit <= 0) return
        if (!UsageStatsHelper.hasUsageAccess(context)) {
            Log.i(TAG, "no usage access, skip limit check")
            return
        }
        // Integer division truncates, so 7,199,999 ms gives 119 min, and a 120-minute limit is
        // reached only at 7,200,000 ms.
        val usedMin = UsageStatsHelper.todayTotalMillis(context) / 60_000L
        if (usedMin < limit) return

        // Formatted in the device's default time zone, so "today" follows the local date, and
        // Locale.US keeps the digits ASCII for the string comparison.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        mutex.withLock {
            // This return exits check itself, because withLock is inline.
            if (SettingsManager.usageAlertDate == today) return // 今天已报过
            Log.i(TAG, "usage limit exceeded: used=${usedMin}min limit=${limit}min")
            // 先记录日期去重, 上报失败也不会在下一轮重复
            SettingsManager.usageAlertDate = today
            try {
                val ok = ApiClient.reportEvent(
                    SettingsManager.deviceId,
                    EVENT_TYPE,
                    "MEDIUM",
                    "今日使用${usedMin}分钟",
                    "预警值${limit}分钟",
                    "usage",
                )
                Log.i(TAG, "usage limit event reported ok=$ok")
            } catch (e: Exception) {
                Log.w(TAG, "report usage limit event failed", e)
            }
            // 有悬浮窗权限就弹 overlay 提醒, 否则退回通知
            if (AlertOverlayManager.canShowOverlay(context)) {
                val (title, body) = UsageAlertCopy.dailyLimit(usedMin, limit)
                AlertOverlayManager.showAlert(context, title, body, RiskLevel.MEDIUM)
            } else {
                UsageNotifier.notify(context, usedMin, limit)
            }
        }
    }
}
