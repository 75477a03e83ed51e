/*
 * Covers role onboarding, phone binding with the account merge on the profile page, role switching
 * with the parent PIN, logout, and the parent's super whitelist and blacklist. Sessions and
 * backend state are set up through TestBackend before MainActivity is launched with
 * ActivityScenario, so the app opens already signed in. Results are checked on screen, in
 * SettingsManager and at the backend. A backend read shows a change was saved and not only
 * displayed. Robolectric shadows stand in for the system: the permission dialog, service stops and
 * the activity's results.
 */
package com.galrelin.guardian

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galrelin.guardian.monitor.MonitorService
import com.galrelin.guardian.settings.SettingsManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 4, 5 and 18: onboarding, the profile page, role switching, the parent's super lists. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class ProfileTest {
    /**
     * This runs before the rule property, so the backend is up before the tests' first request.
     */
    init {
        TestBackend.start()
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(mainThreadEffects)

    /**
     * The rule is empty, so each test launches the activity only after its own sign-in.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * click taps the index-th of several nodes that share the same text.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    @Test
    fun onboardingSavesTheRoleAndItSurvivesARestart() {
        TestBackend.signIn(phone = "13900000001")
        val scenario = launch()
        // Signed in without a role, the app opens on the role picker. 开始使用 stays disabled until a
        // role is chosen.
        rule.onNodeWithText("选择使用角色").assertExists()
        rule.onNodeWithText("开始使用").assertIsNotEnabled()
        click("选择 →", 1) // ELDER
        rule.onNodeWithText("已选择 ✓").assertExists()
        // Choosing ELDER lists the permissions it needs, each row with a 去开启 button.
        rule.onNodeWithText("使用情况访问（时长统计）").assertExists()
        // location and notifications are asked for at run time: the test plays the system's dialog
        lateinit var activity: Activity
        // onActivity hands out the live activity so its shadow can be read and answered.
        scenario.onActivity { activity = it }
        // answer checks that exactly these permissions were asked for, in this order, and grants
        // them. It then returns RESULT_OK to the intent that the request started.
        fun answer(vararg permissions: String) {
            assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            shadowOf(activity.application).grantPermissions(*permissions)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
        val ask = rule.onAllNodesWithText("去开启")
        // asking counts the 去开启 buttons now on screen. Each granted permission removes one.
        val asking = ask.fetchSemanticsNodes().size
        // The location row sits at asking - 2 with the notification row after it. Once location is
        // granted, the notification row moves into that index, so the same index is tapped twice.
        ask[asking - 2].performClick() // 位置信息（家长查看位置）
        answer(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        rule.waitUntil { ask.fetchSemanticsNodes().size == asking - 1 }
        ask[asking - 2].performClick() // 通知（时长提醒）
        answer(Manifest.permission.POST_NOTIFICATIONS)
        rule.waitUntil { ask.fetchSemanticsNodes().size == asking - 2 }
        click("开始使用")
        rule.waitForText("当前模式：长辈防诈")
        // Closing and relaunching shows that the role was stored and not only held in memory.
        scenario.close()
        launch()
        rule.waitForText("当前模式：长辈防诈")
        assertEquals("ELDER", SettingsManager.role)
    }

    @Test
    fun bindingAPhoneChecksTheCodeAndMergesAccounts() {
        // The phone's account exists first, so binding that phone from another account has to
        // merge the two.
        TestBackend.signIn(phone = "13900000002") // the phone's own account
        // The app opens as this later QQ parent, which is why the profile shows no phone.
        val qqParent = TestBackend.signIn(qqOpenId = "qq-profile-1", role = "PARENT").getJSONObject("user").getString("userId")
        // A bound device and a super list are set up for the QQ account to show what the merge
        // keeps.
        val pairing = TestBackend.post("/api/devices/register", JSONObject().put("deviceId", "dev-merge-6001").put("mode", "TEEN"))
            .getString("pairingCode")
        TestBackend.post("/api/devices/bind", JSONObject().put("pairingCode", pairing).put("parentId", qqParent))
        TestBackend.post("/api/devices/settings/super", JSONObject().put("parentId", qqParent).put("packages", JSONArray(listOf("com.family.safe"))))
        launch()
        click("我的")
        rule.onNodeWithText("手机号：未绑定").assertExists()
        rule.onNodeWithText("手机号").performTextInput("13900000002")
        val code = rule.awaitSms("13900000002") { click("获取验证码") }
        // A code other than the texted one is expected to fail, and the failure message is matched
        // by substring.
        rule.onNodeWithText("验证码").performTextInput("000000")
        click("绑定手机号")
        rule.waitForText("绑定失败", substring = true)
        // The code field is found by its current text and cleared before the real code is typed.
        rule.onNodeWithText("000000").performTextClearance()
        rule.onNodeWithText("验证码").performTextInput(code)
        click("绑定手机号")
        rule.waitForText("✅ 已绑定，账号已自动合并为唯一账号")
        assertEquals("13900000002", SettingsManager.authPhone)
        // the merged account keeps the QQ parent's device and super list
        val parentId = SettingsManager.authUserId
        assertEquals("[\"com.family.safe\"]", TestBackend.get("/api/devices/settings/super?parentId=$parentId").getJSONArray("packages").toString())
        click("设备")
        // The devices tab shows the QQ parent's TEEN device.
        rule.waitForText("青少年防诱导")
    }

    /**
     * nextStoppedService takes the oldest recorded service stop off the queue, so each call checks
     * a different stop.
     */
    private fun monitorStopped() =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStoppedService?.component?.className == MonitorService::class.java.name

    @Test
    fun rolesSwitchTheMonitoringAndTheParentRoleNeedsThePin() {
        TestBackend.signIn(phone = "13900000003", role = "ELDER")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // One monitoring pass leaves a pairing code in SettingsManager, and the code is then bound
        // to parent p-mode by hand.
        runBlocking { MonitorService.runOnce(app) }
        TestBackend.post("/api/devices/bind", JSONObject().put("pairingCode", SettingsManager.pairingCode).put("parentId", "p-mode"))
        launch()
        click("我的")
        click("切换角色")
        click("🧑 青少年模式 - 防诱导+时长统计")
        rule.waitForText("当前角色：青少年模式")
        runBlocking { MonitorService.runOnce(app) } // the next pass tells the backend the new mode
        assertEquals("TEEN", TestBackend.get("/api/devices?parentId=p-mode").getJSONArray("devices").getJSONObject(0).getString("mode"))

        click("切换角色")
        click("👨‍👩‍👧 监护模式 - 查看位置/预警/失联")
        // No PIN is stored yet, so choosing the parent role asks for a new one.
        rule.onNodeWithText("设置监护口令").assertExists()
        rule.onNodeWithText("4-6 位数字").performTextInput("1234")
        click("确定")
        rule.waitForText("绑定")
        assertEquals("PARENT", SettingsManager.role)
        // Entering the parent role stops MonitorService.
        assertTrue(monitorStopped())

        click("我的")
        click("切换角色")
        click("👵 长辈模式 - 防诈大字界面")
        rule.waitForText("当前模式：长辈防诈")
        click("我的")
        click("切换角色")
        click("👨‍👩‍👧 监护模式 - 查看位置/预警/失联")
        // A PIN now exists, so the same choice asks for it. The wrong 9999 leaves the role at
        // ELDER.
        rule.onNodeWithText("输入监护口令").assertExists()
        rule.onNodeWithText("4-6 位数字").performTextInput("9999")
        click("确定")
        rule.onNodeWithText("口令错误").assertExists()
        assertEquals("ELDER", SettingsManager.role)

        click("取消")
        // Logging out returns to the login screen and stops the monitor again.
        click("退出登录")
        rule.waitForText("登录全家守卫")
        assertFalse(SettingsManager.isLoggedIn)
        assertTrue(monitorStopped())
    }

    @Test
    fun parentSuperListsAreSavedAtTheBackend() {
        val session = TestBackend.signIn(phone = "13900000004", role = "PARENT")
        val parentId = session.getJSONObject("user").getString("userId")
        launch()
        click("我的")
        // The first 包名 field and 添加 button feed the super whitelist, and the second pair feeds the
        // super blacklist, as the backend reads below show.
        rule.onAllNodesWithText("包名")[0].performTextInput("com.family.safe")
        click("添加", 0)
        rule.waitForText("com.family.safe")
        rule.onAllNodesWithText("包名")[1].performTextInput("com.remote.ctrl")
        click("添加", 1)
        rule.waitForText("com.remote.ctrl")
        assertEquals("[\"com.family.safe\"]", TestBackend.get("/api/devices/settings/super?parentId=$parentId").getJSONArray("packages").toString())
        assertEquals("[\"com.remote.ctrl\"]", TestBackend.get("/api/devices/settings/super-blacklist?parentId=$parentId").getJSONArray("packages").toString())
        click("移除", 0)
        // Removal waits up to ten seconds for the row to go. After that the backend list must be
        // empty.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("com.family.safe").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, TestBackend.get("/api/devices/settings/super?parentId=$parentId").getJSONArray("packages").length())
    }
}
