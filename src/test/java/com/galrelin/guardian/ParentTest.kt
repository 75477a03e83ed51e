/*
 * Exercises the parent role's screens: the device list with online and lost status and the
 * one-time lost alert, the event feed, binding and renaming a device, and the detail page with its
 * remote settings. The test plays the guarded devices. device(), bound() and event() post
 * registrations, heartbeats, bindings and events straight to the stub backend. launchParent()
 * signs the parent in there and keeps parentId for later binds. Each test sets up backend state
 * first and only then launches MainActivity through start(), so the first screen already sees that
 * state. passTime() moves the main looper's clock so that snackbars time out and periodic
 * refreshes come round.
 */
package com.galrelin.guardian

import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galrelin.parent.network.ParentApiClient
import java.time.Duration
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 14-17 with role PARENT; the test plays the guarded devices through the backend. */
// No screen-size qualifiers: with them a dialog holding a text field never idles (Robolectric #8460).
@RunWith(RobolectricTestRunner::class)
class ParentTest {
    /**
     * This runs before the rule property is created, so the backend is up before anything
     * launches.
     */
    init {
        TestBackend.start()
    }

    /**
     * The empty rule leaves launching to ActivityScenario in start(), after the backend and
     * session are prepared.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(mainThreadEffects)

    /**
     * Set by launchParent. bound() posts it as the binding parent, so launchParent must run before
     * any bound() call.
     */
    private var parentId = ""

    /** A guarded device registered at the backend; returns its pairing code. */
    private fun device(id: String, beatMinutesAgo: Long? = 0, lat: Double? = null): String {
        // Registering returns the pairing code that the parent types on the 绑定 tab.
        val code = TestBackend.post("/api/devices/register", JSONObject().put("deviceId", id).put("mode", "TEEN"))
            .getString("pairingCode")
        // A null beatMinutesAgo leaves the device with no heartbeat at all. Otherwise one
        // heartbeat is stamped that many minutes in the past.
        if (beatMinutesAgo != null) {
            val beat = JSONObject().put("deviceId", id).put("at", OffsetDateTime.now().minusMinutes(beatMinutesAgo).toString())
            // A location is only sent when lat is given. The longitude is fixed at 121.47, which
            // the detail page shows as 121.47000.
            if (lat != null) beat.put("lat", lat).put("lng", 121.47)
            TestBackend.post("/api/devices/heartbeat", beat)
        }
        return code
    }

    private fun bound(id: String, beatMinutesAgo: Long? = 0, lat: Double? = null) {
        val code = device(id, beatMinutesAgo, lat)
        // Binding the code to parentId puts the device in this parent's list.
        TestBackend.post("/api/devices/bind", JSONObject().put("pairingCode", code).put("parentId", parentId))
    }

    /**
     * Every event is HIGH level with package com.x, which the feed shows after the device name.
     */
    private fun event(id: String, type: String, appName: String) =
        TestBackend.post("/api/events", JSONObject().put("deviceId", id).put("type", type).put("level", "HIGH")
            .put("appName", appName).put("packageName", "com.x"))

    private fun launchParent(phone: String) {
        // The app opens on this parent's screens after this sign-in, and the returned user id
        // becomes parentId.
        parentId = TestBackend.signIn(phone = phone, role = "PARENT").getJSONObject("user").getString("userId")
    }

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Tabs are matched by text plus selectability, because a label such as 绑定 is also a button.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()

    /** Lets the main looper's clock run, e.g. for a snackbar to time out or a poll to come round. */
    private fun passTime(seconds: Long) {
        // idleFor runs the main looper's tasks that fall due within the given seconds, and
        // waitForIdle then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    @Test
    fun devicesShowOnlineAndLostAndALostDeviceAlertsOnce() {
        launchParent("13700000001")
        bound("dev-online-2001")
        // Twenty minutes since the last heartbeat is past the 15-minute limit shown on screen, so
        // this device reads as lost.
        bound("dev-lost-2002", beatMinutesAgo = 20)
        start()
        rule.waitForText("● 在线")
        rule.onNodeWithText("❌ 失联（离线超过 15 分钟）").assertExists()
        val alert = "❌ 设备 2002 已离线超过 15 分钟——可能被卸载/关机/被控制！"
        // The alert names the device by the number its id ends with, here 2002.
        rule.waitForText(alert)
        val vibrator = ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(VibratorManager::class.java).defaultVibrator
        // The alert also vibrates. The shadow holds the vibration length, 1200 ms.
        assertEquals(1200L, shadowOf(vibrator).milliseconds)
        // Five seconds is enough for the alert to time out.
        passTime(5)
        rule.onNodeWithText(alert).assertDoesNotExist()
        passTime(30) // the next refresh: still lost, no second alert
        rule.onNodeWithText(alert).assertDoesNotExist()

        // Tapping the online status opens the dialer. The intent is read from the application's
        // started activities.
        rule.onNodeWithText("● 在线").performClick()
        val dial = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
    }

    @Test
    fun eventsArriveNewestFirstWithTitlesAndDeviceNames() {
        launchParent("13700000002")
        bound("dev-events-3001")
        // The rename is posted before launch, so the feed shows the new name.
        TestBackend.post("/api/devices/rename", JSONObject().put("deviceId", "dev-events-3001").put("name", "爷爷的手机"))
        event("dev-events-3001", "PACKAGE_INSTALLED", "TeamViewer")
        event("dev-events-3001", "LOCATION_DISABLED", "")
        event("dev-events-3001", "LOCATION_RESTORED", "")
        start()
        tab("预警")
        rule.waitForText("安装应用：TeamViewer")
        rule.onAllNodesWithText("爷爷的手机 · com.x")[0].assertExists()
        // titles() keeps only the title kinds posted in this test, in screen order.
        fun titles() = rule.screenTexts().filter { it.startsWith("安装应用") || it.contains("定位服务") }
        // Events posted as installed, disabled, restored come back reversed, newest first.
        assertEquals(listOf("✅ 定位服务已恢复", "⚠️ 定位服务已被关闭", "安装应用：TeamViewer"), titles())
        event("dev-events-3001", "PACKAGE_INSTALLED", "AnyDesk")
        // Moving the clock ten seconds lets a refresh pick up the new event, which must then lead
        // the list.
        passTime(10)
        rule.waitForText("安装应用：AnyDesk")
        assertEquals("安装应用：AnyDesk", titles().first())
    }

    /**
     * The 绑定 tab is selectable and the button is not, and both carry the same text.
     */
    private fun bindButton() = rule.onNode(hasText("绑定") and hasClickAction() and !isSelectable())

    @Test
    fun bindingChecksTheCodeAndRenameIsKept() {
        launchParent("13700000003")
        val code = device("dev-bind-4001")
        start()
        tab("绑定")
        // Three digits fail the six-digit length check.
        rule.onNodeWithText("绑定码").performTextInput("123")
        bindButton().performClick()
        rule.waitForText("请输入 6 位绑定码")
        // Each passTime(5) clears the current snackbar before the next message is looked for.
        passTime(5)
        // wrong is always six digits that differ from the handed-out code, whatever that code is.
        val wrong = if (code == "000000") "000001" else "000000"
        rule.onNodeWithText("123").performTextReplacement(wrong)
        bindButton().performClick()
        rule.waitForText("绑定失败：绑定码无效或已被绑定")
        passTime(5)
        rule.onNodeWithText(wrong).performTextReplacement(code)
        bindButton().performClick()
        // Success names the device by the number its id ends with. The list then shows the device
        // under that number.
        rule.waitForText("绑定成功：设备 4001")
        passTime(5)
        rule.waitForText("🛡️ 设备 4001")

        rule.onNodeWithText("重命名").performScrollTo().performClick()
        rule.onNodeWithText("Device name").performTextReplacement("奶奶的手机")
        rule.onNodeWithText("Confirm").performClick()
        rule.waitForText("已重命名为「奶奶的手机」")
        passTime(5)
        rule.waitForText("🛡️ 奶奶的手机")
        // The name is read back from the backend, so the rename was saved there and not only
        // shown.
        val kept = TestBackend.get("/api/devices?parentId=$parentId").getJSONArray("devices").getJSONObject(0)
        assertEquals("奶奶的手机", kept.getString("name"))
    }

    @Test
    fun detailShowsLocationAndEventsAndSavesRemoteSettings() {
        launchParent("13700000004")
        // A latitude of 31.23 shows on the detail page as 31.23000 beside the fixed longitude.
        bound("dev-detail-5001", lat = 31.23)
        event("dev-detail-5001", "PACKAGE_INSTALLED", "AnyDesk")
        start()
        tab("绑定")
        rule.waitForText("详情")
        // settings that fail to load are not shown, so defaults can't be saved over them
        ParentApiClient.baseUrl = TestBackend.url + "/down"
        rule.onNodeWithText("详情").performScrollTo().performClick()
        rule.waitForText("暂无预警事件")
        rule.onNodeWithText("提醒与名单设置").assertDoesNotExist()
        // Restoring the base URL and reopening the page loads location, heartbeat, events and
        // settings.
        ParentApiClient.baseUrl = TestBackend.url
        rule.onNodeWithText("← 返回").performClick()
        rule.onNodeWithText("详情").performScrollTo().performClick()
        rule.waitForText("📍 31.23000, 121.47000")
        rule.onNodeWithText("最后心跳：", substring = true).assertExists()
        rule.waitForText("预警事件（1）")
        rule.onNodeWithText("安装应用：AnyDesk").assertExists()

        // awaitTrue polls the backend until the choice of 高 has been saved as notifyLevel HIGH.
        rule.onNodeWithText("高").performScrollTo().performClick()
        rule.awaitTrue { settings().getString("notifyLevel") == "HIGH" }
        // The second toggle on the page is taken to be 弹窗提醒.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // 弹窗提醒 off
        rule.awaitTrue { !settings().getBoolean("notifyPopup") }
        // The first 包名 field and the first 添加 button feed the whitelist.
        rule.onAllNodesWithText("包名")[0].performScrollTo().performTextInput("com.tencent.mm")
        rule.onAllNodesWithText("添加")[0].performScrollTo().performClick()
        rule.waitForText("com.tencent.mm")
        assertEquals("com.tencent.mm", settings().getJSONArray("whitelist").getString(0))
        // notifyMessage stays true, so saving one setting keeps the others as they were.
        assertTrue(settings().getBoolean("notifyMessage"))
        assertFalse(settings().getBoolean("notifyPopup"))
    }

    /**
     * This reads the stored settings of the device bound in the detail test.
     */
    private fun settings() =
        TestBackend.get("/api/devices/settings?deviceId=dev-detail-5001").getJSONObject("settings")
}
