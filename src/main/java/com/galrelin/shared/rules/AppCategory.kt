package com.galrelin.shared.rules

/**
 * Only PAYMENT and SOCIAL_VIDEO get their own rules. Everything else falls to UNKNOWN.
 */
enum class AppCategory {
    PAYMENT,        // 金融/支付类，高度敏感
    SOCIAL_VIDEO,   // 社交/短视频类
    UNKNOWN,        // 其他
}
