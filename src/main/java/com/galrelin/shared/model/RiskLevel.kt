/*
 * fromScore maps a score to a level: 70 or more is HIGH, 30 to 69 is MEDIUM, and anything lower is
 * LOW, so 45 gives MEDIUM.
 */
package com.galrelin.shared.model

/**
 * 风险等级
 */
enum class RiskLevel(val weight: Int) {
    LOW(0),      // 低风险
    MEDIUM(1),   // 中风险
    HIGH(2);     // 高风险

    companion object {
        fun fromScore(score: Int): RiskLevel = when {
            score >= 70 -> HIGH
            score >= 30 -> MEDIUM
            else -> LOW
        }
    }
}
