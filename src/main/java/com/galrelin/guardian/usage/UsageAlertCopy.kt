package com.galrelin.guardian.usage

/** 使用时长提醒文案：标题 to 正文。 */
object UsageAlertCopy {
    fun dailyLimit(usedMin: Long, limit: Int): Pair<String, String> =
        "⏰ 使用时间到" to "今日已使用 $usedMin 分钟\n达到预警值 $limit 分钟\n请休息一下"
}
