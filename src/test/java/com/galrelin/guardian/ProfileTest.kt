package com.galrelin.guardian

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.galrelin.guardian.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 4, 5 and 18: onboarding, the profile page, role switching, the parent's super lists. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class ProfileTest {
    init {
        TestBackend.start()
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(mainThreadEffects)

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    @Test
    fun onboardingSavesTheRoleAndItSurvivesARestart() {
        TestBackend.signIn(phone = "13900000001")
        val scenario = launch()
        rule.onNodeWithText("选择使用角色").assertExists()
        rule.onNodeWithText("开始使用").assertIsNotEnabled()
        click("选择 →", 1) // ELDER
        rule.onNodeWithText("已选择 ✓").assertExists()
        rule.onNodeWithText("使用情况访问（时长统计）").assertExists()
        click("开始使用")
        rule.waitForText("当前模式：长辈防诈")
        scenario.close()
        launch()
        rule.waitForText("当前模式：长辈防诈")
        assertEquals("ELDER", SettingsManager.role)
    }

    @Test
    fun bindingAPhoneChecksTheCodeAndMergesAccounts() {
        TestBackend.signIn(phone = "13900000002") // the phone's own account
        TestBackend.signIn(qqOpenId = "qq-profile-1", role = "ELDER")
        launch()
        click("我的")
        rule.onNodeWithText("手机号：未绑定").assertExists()
        rule.onNodeWithText("手机号").performTextInput("13900000002")
        val code = rule.awaitSms("13900000002") { click("获取验证码") }
        rule.onNodeWithText("验证码").performTextInput("000000")
        click("绑定手机号")
        rule.waitForText("绑定失败", substring = true)
        rule.onNodeWithText("000000").performTextClearance()
        rule.onNodeWithText("验证码").performTextInput(code)
        click("绑定手机号")
        rule.waitForText("✅ 已绑定，账号已自动合并为唯一账号")
        assertEquals("13900000002", SettingsManager.authPhone)
    }

    @Test
    fun parentRoleNeedsThePinAndLogOutReturnsToLogin() {
        TestBackend.signIn(phone = "13900000003", role = "ELDER")
        launch()
        click("我的")
        click("切换角色")
        click("👨‍👩‍👧 监护模式 - 查看位置/预警/失联")
        rule.onNodeWithText("设置监护口令").assertExists()
        rule.onNodeWithText("4-6 位数字").performTextInput("1234")
        click("确定")
        rule.waitForText("绑定")
        assertEquals("PARENT", SettingsManager.role)

        click("我的")
        click("切换角色")
        click("👵 长辈模式 - 防诈大字界面")
        rule.waitForText("当前模式：长辈防诈")
        click("我的")
        click("切换角色")
        click("👨‍👩‍👧 监护模式 - 查看位置/预警/失联")
        rule.onNodeWithText("输入监护口令").assertExists()
        rule.onNodeWithText("4-6 位数字").performTextInput("9999")
        click("确定")
        rule.onNodeWithText("口令错误").assertExists()
        assertEquals("ELDER", SettingsManager.role)

        click("取消")
        click("退出登录")
        rule.waitForText("登录全家守卫")
        assertFalse(SettingsManager.isLoggedIn)
    }

    @Test
    fun parentSuperListsAreSavedAtTheBackend() {
        val session = TestBackend.signIn(phone = "13900000004", role = "PARENT")
        val parentId = session.getJSONObject("user").getString("userId")
        launch()
        click("我的")
        rule.onAllNodesWithText("包名")[0].performTextInput("com.family.safe")
        click("添加", 0)
        rule.waitForText("com.family.safe")
        rule.onAllNodesWithText("包名")[1].performTextInput("com.remote.ctrl")
        click("添加", 1)
        rule.waitForText("com.remote.ctrl")
        assertEquals("[\"com.family.safe\"]", TestBackend.get("/api/devices/settings/super?parentId=$parentId").getJSONArray("packages").toString())
        assertEquals("[\"com.remote.ctrl\"]", TestBackend.get("/api/devices/settings/super-blacklist?parentId=$parentId").getJSONArray("packages").toString())
        click("移除", 0)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("com.family.safe").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, TestBackend.get("/api/devices/settings/super?parentId=$parentId").getJSONArray("packages").length())
    }
}
