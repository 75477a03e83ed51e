/*
 * Scores an app's risk for the active guard mode by adding weighted signals, then maps the total
 * through RiskLevel.fromScore. Keywords, install source, permission flags and night time are each
 * counted at most once.
 */
package com.galrelin.shared.rules

import com.galrelin.shared.model.AppInfo
import com.galrelin.shared.model.GuardMode
import com.galrelin.shared.model.RiskLevel

object RuleEngine {

    val ELDER_KEYWORDS = listOf(
        "todesk", "sunlogin", "向日葵", "teamviewer", "anydesk", "airdroid",
        "远程", "屏幕共享", "控制", "录屏",
        "银行", "理财", "投资", "中奖", "补贴", "退款", "验证", "解冻"
    )

    val TEEN_KEYWORDS = listOf(
        "加速器", "破解", "外挂", "代练", "充值", "打赏", "直播",
        "交友", "裸聊", "约炮", "菠菜", "博彩", "贷款", "刷单"
    )

    /**
     * Any mode other than ELDER gets the teen list.
     */
    fun keywordsFor(mode: GuardMode): List<String> =
        if (mode == GuardMode.ELDER) ELDER_KEYWORDS else TEEN_KEYWORDS

    fun evaluate(info: AppInfo, mode: GuardMode, isNight: Boolean): RiskLevel {
        var score = 0

        val keywords = keywordsFor(mode)
        // A match in either the app name or the package name adds 50 once, however many keywords
        // match; case is ignored.
        if (keywords.any {
                info.appName.contains(it, ignoreCase = true) ||
                    info.packageName.contains(it, ignoreCase = true)
            }) score += 50

        // A null, empty or whitespace-only install source adds 30.
        if (info.installSource.isNullOrBlank()) score += 30

        val dangerousPermCount = listOf(
            info.hasAccessibilityService,
            info.hasSystemAlertWindow,
            info.hasScreenCapture
        ).count { it }
        // Two or three of the three permission flags add 40; one alone adds nothing.
        if (dangerousPermCount >= 2) score += 40

        if (isNight) score += 10

        // The total ranges from 0 to 130; for example, a keyword hit with no install source at
        // night gives 90.
        return RiskLevel.fromScore(score)
    }
}
