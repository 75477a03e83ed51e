/*
 * Sorts apps into payment, social/video or unknown categories. It turns session lengths and
 * social-to-payment jump counts into optional risk levels, where null means no alert. The classify
 * result feeds sessionAlertLevel and isPaymentJump; jumpAlertLevel takes a count supplied by the
 * caller.
 */
package com.galrelin.shared.rules

import com.galrelin.shared.model.RiskLevel

object UsageRuleEngine {

    private val PAYMENT_PACKAGES = setOf(
        "com.eg.android.Alipaygpg", "com.eg.android.AlipayGpg",
        "com.tencent.mm",
        "com.unionpay", "com.chinapay", "com.alipay"
    )

    private val PAYMENT_PKG_KEYWORDS = listOf(
        "bank", "icbc", "ccb", "abc", "boc", "cmb", "cmbc",
        "psbc", "cib", "citic", "spdb", "cebbank", "pay",
        "alipay", "wallet", "hxb", "cmbchina"
    )

    private val PAYMENT_NAME_KEYWORDS = listOf("银行", "支付", "理财", "钱包", "证券", "信用")

    private val SOCIAL_VIDEO_PACKAGES = setOf(
        "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite",
        "com.smile.gifmaker", "com.kuaishou.nebula",
        "com.sina.weibo", "com.xingin.xhs",
        "tv.danmaku.bili",
        "com.qiyi.video", "com.tencent.qqlive", "com.youku.phone",
        "com.netease.cloudmusic", "com.tencent.qqmusic"
    )

    fun classify(packageName: String, appName: String = ""): AppCategory {
        val pkg = packageName.lowercase()
        // Checks the exact or lowercased package, or any keyword as a substring of the lowercased
        // package, so any package containing "pay" counts as PAYMENT.
        if (packageName in PAYMENT_PACKAGES ||
            pkg in PAYMENT_PACKAGES.map { it.lowercase() } ||
            PAYMENT_PKG_KEYWORDS.any { it in pkg }
        ) return AppCategory.PAYMENT

        // Name keywords are matched as case-sensitive substrings; the empty default name never
        // matches.
        if (PAYMENT_NAME_KEYWORDS.any { it in appName }) return AppCategory.PAYMENT

        // Social/video needs an exact, case-sensitive package match and is checked only after the
        // payment rules.
        if (packageName in SOCIAL_VIDEO_PACKAGES) return AppCategory.SOCIAL_VIDEO

        return AppCategory.UNKNOWN
    }

    fun sessionAlertLevel(
        category: AppCategory,
        durationMs: Long,
        cfg: UsageRiskConfig = UsageRiskConfig()
    ): RiskLevel? {
        // Integer division truncates, so 4 min 59 s counts as 4 and gives MEDIUM for payment under
        // the defaults.
        val minutes = durationMs / 60_000L
        return when (category) {
            // With the defaults, payment gives MEDIUM at 3–4 minutes and HIGH from 5; every other
            // category, UNKNOWN included, gives MEDIUM from 5.
            AppCategory.PAYMENT -> when {
                minutes >= cfg.payHighMin -> RiskLevel.HIGH
                minutes >= cfg.payMediumMin -> RiskLevel.MEDIUM
                else -> null
            }
            else -> if (minutes >= cfg.otherSessionMin) RiskLevel.MEDIUM else null
        }
    }

    fun isPaymentJump(from: AppCategory, to: AppCategory): Boolean =
        from == AppCategory.SOCIAL_VIDEO && to == AppCategory.PAYMENT

    fun jumpAlertLevel(recentJumpCount: Int, cfg: UsageRiskConfig = UsageRiskConfig()): RiskLevel? =
        when {
            // A zero or negative count gives no alert; with the default jumpHighCount of 2, one
            // jump is MEDIUM.
            recentJumpCount <= 0 -> null
            recentJumpCount >= cfg.jumpHighCount -> RiskLevel.HIGH
            else -> RiskLevel.MEDIUM
        }
}
