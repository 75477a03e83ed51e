/*
 * Two guard modes, each carrying a Chinese display label.
 */
package com.galrelin.shared.model

/**
 * 守卫模式
 */
enum class GuardMode(val displayName: String) {
    ELDER("长辈防诈"),
    TEEN("青少年防诱导")
}
