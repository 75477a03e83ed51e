/*
 * Posts a high-importance local notification for usage alerts, gated on the remoteNotifyMessage
 * setting. The limit-specific overload only builds the Chinese message text and delegates to the
 * generic one, which makes sure the channel exists before each post.
 */
package com.galrelin.guardian.usage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.galrelin.guardian.settings.SettingsManager

/**
 * 使用时长超限时的本地 heads-up 通知。
 *
 * 由 remoteNotifyMessage 开关门控: 关闭时不发通知。
 */
object UsageNotifier {

    private const val CHANNEL_ID = "usage_limit_alert"
    /**
     * Because the id is fixed, each new alert replaces the previous notification instead of
     * stacking.
     */
    private const val NOTIF_ID = 30482

    fun notify(context: Context, usedMin: Long, limitMin: Int) {
        notify(
            context,
            "⏰ 使用时间到",
            "今日已使用 $usedMin 分钟，达到预警值 $limitMin 分钟，请休息一下",
        )
    }

    /** 通用通知: 标题 + 正文 (正文换行在折叠态替换为空格) */
    fun notify(context: Context, title: String, text: String) {
        if (!SettingsManager.remoteNotifyMessage) return

        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(nm)

        // The collapsed view shows the text on one line, and the expanded BigTextStyle shows the
        // original text with its line breaks.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(text.replace("\n", " "))
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()

        nm.notify(NOTIF_ID, notification)
    }

    /**
     * Runs before every post so the channel exists even on first use, always with the same fixed
     * channel id.
     */
    private fun ensureChannel(nm: NotificationManager) {
        nm.createNotificationChannel(
            // IMPORTANCE_HIGH → 浮动 heads-up
            NotificationChannel(
                CHANNEL_ID,
                "使用时长提醒",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
    }
}
