/*
 * Runs the real MonitorService under Robolectric against the stub backend while the test plays
 * Android and the parent. Each test signs in with its own phone number and role. It fakes installs
 * through the shadow package manager plus a PACKAGE_ADDED broadcast, then waits until the
 * backend's event list, the overlay windows and AlertHistoryStore show the outcome.
 * SettingsManager, the backend and the window manager hold state across steps. Teardown destroys
 * the service and closes any overlay still showing.
 */
package com.galrelin.guardian

import android.app.Application
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galrelin.guardian.history.AlertHistoryStore
import com.galrelin.guardian.monitor.MonitorService
import com.galrelin.guardian.settings.SettingsManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Jobs 6, 7 and 13: the real service and install receiver; the test plays Android and the parent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class GuardedDeviceTest {
    /**
     * Touching TestBackend runs its initializer, which starts the stub and points both API clients
     * at it before the rule or the service makes a request.
     */
    init {
        TestBackend.start()
    }

    /**
     * The rule is empty because the activity is launched only later, through ActivityScenario;
     * mainThreadEffects resumes Compose effects on the main thread.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(mainThreadEffects)

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Stays null in tests that never call startService, so teardown's safe call skips them.
     */
    private var service: ServiceController<MonitorService>? = null

    @After
    fun stopService() {
        service?.destroy()
        // Taps the button on each overlay left on screen, so none stays attached after the test.
        dismissAlertOverlays()
    }

    private fun startService() {
        // Only create() is called, which is all the tests need before sending install broadcasts.
        service = Robolectric.buildService(MonitorService::class.java).create()
    }

    /** Android installs a package and sends PACKAGE_ADDED. */
    private fun install(pkg: String, label: String, installer: String?, vararg perms: String) {
        installPackage(pkg, label, installer, *perms)
        // The package name is the scheme-specific part of a package: Uri, which is how
        // PACKAGE_ADDED names the app.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)))
    }

    @Test
    fun highRiskInstallAlertsAndHomeShowsPairingCodeAndHistory() {
        TestBackend.signIn(phone = "13600000001", role = "ELDER")
        startService()
        // The pairing code comes from background work, so the test waits for it before installing
        // anything.
        rule.awaitTrue { SettingsManager.pairingCode.isNotEmpty() }
        install("com.teamviewer.host", "TeamViewer", null,
            android.Manifest.permission.SYSTEM_ALERT_WINDOW, android.Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION)
        // The backend event and the overlay come from separate work, so the wait checks for both.
        rule.awaitTrue { deviceEvents().any { it.getString("packageName") == "com.teamviewer.host" } && alertOverlays().isNotEmpty() }
        val event = deviceEvents().single()
        assertEquals("PACKAGE_INSTALLED", event.getString("type"))
        assertEquals("HIGH", event.getString("level"))
        // The literal is a Long because the alpha byte is 0xFF; toInt() keeps the same ARGB bits
        // as a negative Int.
        assertEquals(0xFFB71C1C.toInt(), (alertOverlays().single().background as ColorDrawable).color)
        assertEquals("com.teamviewer.host", AlertHistoryStore.all().first().packageName)

        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("当前模式：长辈防诈").assertExists()
        rule.onNodeWithText(SettingsManager.pairingCode).assertExists()
        rule.onNodeWithText("TeamViewer").assertExists()
        // Registering the same deviceId again must return the pairing code the home screen already
        // shows.
        val registered = TestBackend.post("/api/devices/register", JSONObject().put("deviceId", SettingsManager.deviceId))
        assertEquals(SettingsManager.pairingCode, registered.getString("pairingCode"))
    }

    @Test
    fun whitelistAndPromptModeDecideWhetherAnInstallAlerts() {
        TestBackend.signIn(phone = "13600000002", role = "TEEN")
        // Runs one pass of the monitor's work on the test thread before the service is started.
        runBlocking { MonitorService.runOnce(app) }
        startService()
        SettingsManager.addToWhitelist("com.speed.booster")
        install("com.speed.booster", "游戏加速器", null) // whitelisted: nothing, though it rates HIGH
        install("com.example.notes", "记事本", "com.android.vending") // LOW: standard mode stays quiet
        install("com.cheat.plugin", "外挂助手", null) // HIGH
        rule.awaitTrue { AlertHistoryStore.all().any { it.packageName == "com.cheat.plugin" } }
        SettingsManager.promptMode = SettingsManager.PROMPT_STRICT
        install("com.example.calc", "计算器", "com.android.vending") // LOW: strict mode alerts
        // The whitelisted install and the LOW install in standard mode add no events, so exactly
        // two are expected, in install order.
        rule.awaitTrue { deviceEvents().size == 2 }
        assertEquals(
            listOf("com.cheat.plugin" to "HIGH", "com.example.calc" to "LOW"),
            deviceEvents().map { it.getString("packageName") to it.getString("level") },
        )
        // The history lists the newest alert first, the reverse of the backend's order.
        assertEquals(listOf("com.example.calc", "com.cheat.plugin"), AlertHistoryStore.all().take(2).map { it.packageName })
    }

    @Test
    fun theParentsRemoteSettingsReachTheDeviceAndTheAlertsObeyThem() {
        TestBackend.signIn(phone = "13600000003", role = "ELDER")
        runBlocking { MonitorService.runOnce(app) }
        val parent = "parent-remote-1"
        // As the parent, binds by pairing code, then pushes per-device settings and parent-wide
        // super lists.
        TestBackend.post("/api/devices/bind", JSONObject().put("pairingCode", SettingsManager.pairingCode).put("parentId", parent))
        TestBackend.post("/api/devices/settings", JSONObject().put("deviceId", SettingsManager.deviceId).put("settings",
            JSONObject().put("notifyLevel", "MEDIUM").put("notifyMessage", false).put("notifyPopup", false)
                .put("whitelist", JSONArray(listOf("com.w"))).put("blacklist", JSONArray(listOf("com.game.black")))))
        TestBackend.post("/api/devices/settings/super", JSONObject().put("parentId", parent).put("packages", JSONArray(listOf("com.super.ok"))))
        TestBackend.post("/api/devices/settings/super-blacklist", JSONObject().put("parentId", parent).put("packages", JSONArray(listOf("com.super.bad"))))

        // A second pass pulls the remote settings; the asserts show each per-device list merged
        // with its super list.
        runBlocking { MonitorService.runOnce(app) }
        assertEquals("MEDIUM", SettingsManager.remoteNotifyLevel)
        assertFalse(SettingsManager.remoteNotifyMessage)
        assertFalse(SettingsManager.remoteNotifyPopup)
        assertEquals(setOf("com.w", "com.super.ok"), SettingsManager.remoteWhitelist)
        assertEquals(setOf("com.game.black", "com.super.bad"), SettingsManager.remoteBlacklist)

        startService()
        // Its label and store installer match the LOW installs above, so only the super blacklist
        // can make it HIGH.
        install("com.super.bad", "Calculator", "com.android.vending")
        rule.awaitTrue { deviceEvents().isNotEmpty() }
        assertEquals("HIGH", deviceEvents().single().getString("level"))
        assertTrue(alertOverlays().isEmpty()) // the popup switch is off
    }
}
