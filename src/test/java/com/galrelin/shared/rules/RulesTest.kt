/*
 * Unit tests for the shared risk rules: RiskLevel.fromScore cutoffs, RuleEngine.evaluate's
 * additive score for an installed app in a guard mode, and UsageRuleEngine's app categories,
 * session-length levels and payment-jump levels. Each case pins one boundary or one addend, so
 * together they fix the point values the rules use.
 */
package com.galrelin.shared.rules

import com.galrelin.shared.model.AppInfo
import com.galrelin.shared.model.GuardMode
import com.galrelin.shared.model.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * perms of n sets the first n of the three permission flags. A null source stands for an app
     * with no installing store.
     */
    private fun app(name: String, pkg: String = "com.x.app", source: String? = "com.android.vending", perms: Int = 0) =
        AppInfo(pkg, name, source, perms >= 1, perms >= 2, perms >= 3)

    @Test
    fun riskLevelCutoffsAreInclusive() {
        // Cutoffs are inclusive at both ends: 0-29 is LOW, 30-69 MEDIUM, and 70 up HIGH.
        assertEquals(RiskLevel.LOW, RiskLevel.fromScore(29))
        assertEquals(RiskLevel.MEDIUM, RiskLevel.fromScore(30))
        assertEquals(RiskLevel.MEDIUM, RiskLevel.fromScore(69))
        assertEquals(RiskLevel.HIGH, RiskLevel.fromScore(70))
    }

    @Test
    fun evaluateAddsKeywordSourcePermissionsAndNight() {
        // keyword (50) + missing source (30) = 80
        assertEquals(RiskLevel.HIGH, RuleEngine.evaluate(app("ToDesk 远程", source = null), GuardMode.ELDER, false))
        // keyword only, case-insensitive, in the package name
        assertEquals(RiskLevel.MEDIUM, RuleEngine.evaluate(app("Helper", pkg = "com.AnyDesk.x"), GuardMode.ELDER, false))
        // one dangerous permission adds nothing, two add 40; night adds 10
        assertEquals(RiskLevel.LOW, RuleEngine.evaluate(app("Notes", perms = 1), GuardMode.ELDER, true))
        // Two dangerous permissions add 40, giving MEDIUM.
        assertEquals(RiskLevel.MEDIUM, RuleEngine.evaluate(app("Notes", perms = 2), GuardMode.ELDER, false))
        // A missing source plus two permissions gives 30 + 40 = 70, exactly the HIGH cutoff.
        assertEquals(RiskLevel.HIGH, RuleEngine.evaluate(app("Notes", source = null, perms = 2), GuardMode.ELDER, false))
        // An empty source counts as missing: 30 points, MEDIUM, and the same in TEEN mode.
        assertEquals(RiskLevel.MEDIUM, RuleEngine.evaluate(app("Notes", source = ""), GuardMode.TEEN, false))
    }

    @Test
    fun keywordListsFollowTheMode() {
        // The same name scores in TEEN mode but not in ELDER mode, and the reverse holds for the
        // name in the third case.
        assertEquals(RiskLevel.LOW, RuleEngine.evaluate(app("游戏加速器"), GuardMode.ELDER, false))
        assertEquals(RiskLevel.MEDIUM, RuleEngine.evaluate(app("游戏加速器"), GuardMode.TEEN, false))
        assertEquals(RiskLevel.LOW, RuleEngine.evaluate(app("向日葵"), GuardMode.TEEN, false))
    }

    @Test
    fun classifyChecksPaymentBeforeSocialVideo() {
        assertEquals(AppCategory.PAYMENT, UsageRuleEngine.classify("com.eg.android.AlipayGphone"))
        // The label alone can make an app PAYMENT even when its package is not listed.
        assertEquals(AppCategory.PAYMENT, UsageRuleEngine.classify("com.example.notes", "招商银行"))
        assertEquals(AppCategory.SOCIAL_VIDEO, UsageRuleEngine.classify("tv.danmaku.bili"))
        // Package matching is case-sensitive, so the upper-cased name falls to UNKNOWN.
        assertEquals(AppCategory.UNKNOWN, UsageRuleEngine.classify("TV.DANMAKU.BILI"))
        assertEquals(AppCategory.UNKNOWN, UsageRuleEngine.classify("com.example.notes", "笔记"))
    }

    @Test
    fun sessionLevelsUseWholeMinutes() {
        val min = 60_000L
        // Durations are cut to whole minutes: 3 min − 1 ms is 2 minutes, below the payment MEDIUM
        // level.
        assertNull(UsageRuleEngine.sessionAlertLevel(AppCategory.PAYMENT, 3 * min - 1))
        assertEquals(RiskLevel.MEDIUM, UsageRuleEngine.sessionAlertLevel(AppCategory.PAYMENT, 3 * min))
        assertEquals(RiskLevel.MEDIUM, UsageRuleEngine.sessionAlertLevel(AppCategory.PAYMENT, 5 * min - 1))
        assertEquals(RiskLevel.HIGH, UsageRuleEngine.sessionAlertLevel(AppCategory.PAYMENT, 5 * min))
        // A social-video session just under 5 minutes raises nothing.
        assertNull(UsageRuleEngine.sessionAlertLevel(AppCategory.SOCIAL_VIDEO, 5 * min - 1))
        assertEquals(RiskLevel.MEDIUM, UsageRuleEngine.sessionAlertLevel(AppCategory.UNKNOWN, 60 * min))
        // A custom config moves the cutoffs: with payHighMin = 2, a 2-minute payment session is
        // already HIGH.
        val cfg = UsageRiskConfig(payMediumMin = 1, payHighMin = 2, otherSessionMin = 1)
        assertEquals(RiskLevel.HIGH, UsageRuleEngine.sessionAlertLevel(AppCategory.PAYMENT, 2 * min, cfg))
    }

    @Test
    fun onlySocialToPaymentJumpsCount() {
        assertTrue(UsageRuleEngine.isPaymentJump(AppCategory.SOCIAL_VIDEO, AppCategory.PAYMENT))
        assertFalse(UsageRuleEngine.isPaymentJump(AppCategory.PAYMENT, AppCategory.SOCIAL_VIDEO))
        assertFalse(UsageRuleEngine.isPaymentJump(AppCategory.UNKNOWN, AppCategory.PAYMENT))
        // Zero jumps give no level, one gives MEDIUM and two give HIGH.
        assertNull(UsageRuleEngine.jumpAlertLevel(0))
        assertEquals(RiskLevel.MEDIUM, UsageRuleEngine.jumpAlertLevel(1))
        assertEquals(RiskLevel.HIGH, UsageRuleEngine.jumpAlertLevel(2))
    }
}
