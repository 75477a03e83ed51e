/*
 * Exercises the guarded device's usage, location and device-policy features under Robolectric
 * against the shared stub backend. Each test signs in with its own phone number, fakes Android
 * state through shadows (app-op mode, installed packages, usage stats and events, location, device
 * admin), then either drives the Compose UI or calls MonitorService.runOnce and
 * UsageSessionMonitor.check directly. Results are read back as the events the backend stored for
 * the device, posted notifications and overlay windows. UsageSessionMonitor keeps state between
 * tests, so session timelines start at later(), and overlays are dismissed before a test ends.
 */
package com.galrelin.guardian

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galrelin.guardian.admin.DevicePolicyController
import com.galrelin.guardian.monitor.MonitorService
import com.galrelin.guardian.monitor.UsageSessionMonitor
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.usage.UsageStatsHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager

/** Jobs 8-12 on the guarded device; the test plays Android (usage stats, location, device policy). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class UsageTest {
    /**
     * Touching TestBackend runs its initializer, which starts the stub server and points both API
     * clients at it before the rule or any test uses the network.
     */
    init {
        TestBackend.start()
    }

    /**
     * The empty rule attaches to whatever activity ActivityScenario launches; mainThreadEffects
     * keeps Compose effects on the main looper, which waitForIdle drives.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(mainThreadEffects)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val usm get() = app.getSystemService(UsageStatsManager::class.java)

    /**
     * The mode is set for this process's uid and package. With MODE_DEFAULT the usage tab shows
     * its permission prompt; with MODE_ALLOWED it lists usage.
     */
    private fun setUsageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun grantUsageAccess() = setUsageAccess(AppOpsManager.MODE_ALLOWED)

    /**
     * Installs the package under its label and adds one INTERVAL_BEST entry spanning start of
     * today to now. For example, 60 and 30 minutes give the 90-minute total that the first test
     * waits for.
     */
    private fun usedToday(pkg: String, label: String, minutes: Long) {
        installPackage(pkg, label)
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName(pkg).setFirstTimeStamp(UsageStatsHelper.startOfToday())
            .setLastTimeStamp(System.currentTimeMillis()).setTotalTimeInForeground(minutes * 60_000L).build())
    }

    /**
     * Reduces the stored events to (type, level) pairs, oldest first, so whole sequences can be
     * compared in one assertion.
     */
    private fun events() = deviceEvents().map { it.getString("type") to it.getString("level") }

    /**
     * One pass of the monitor loop, a suspend call run to completion on the test thread.
     */
    private fun runLoop() = runBlocking { MonitorService.runOnce(app) }

    private val min = 60_000L

    /** A time later than any usage check so far: UsageSessionMonitor keeps its state across tests. */
    private fun later() = maxOf(System.currentTimeMillis(), UsageSessionMonitor.lastQueryAt) + 3_600_000

    /**
     * Adds one event to the shadow's log; pkg is null for device-wide events such as the screen
     * turning non-interactive.
     */
    private fun usageEvent(pkg: String?, at: Long, type: Int) = shadowOf(usm).addEvent(
        ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(at).setEventType(type).build())

    private fun foreground(pkg: String, at: Long) = usageEvent(pkg, at, UsageEvents.Event.ACTIVITY_RESUMED)

    @Test
    fun usageTabListsTodaysAppsAndSetsTheDailyLimit() {
        TestBackend.signIn(phone = "13500000001", role = "TEEN")
        setUsageAccess(AppOpsManager.MODE_DEFAULT) // as on a new device: not granted
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // isSelectable picks the tab itself rather than any other node with the same text.
        rule.onNode(hasText("时长") and isSelectable()).performClick()
        rule.waitForText("需要开启「使用情况访问」权限才能统计使用时长")
        rule.onNodeWithText("去开启").performClick()
        // The prompt's button must open the system usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        grantUsageAccess()
        usedToday("com.ss.android.ugc.aweme", "抖音", 60)
        usedToday("com.example.reader", "阅读", 30)
        // Stepping back to CREATED and then RESUMED replays onResume. The screen has to re-read
        // access and usage at that point for the wait below to pass.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED) // back from settings
        // 60 + 30 = 90 minutes. The list is ordered by time used, so the 60-minute app is first.
        rule.waitForText("今日共使用 90 分钟")
        rule.onNodeWithText("1. 抖音").assertExists()
        rule.onNodeWithText("2. 阅读").assertExists()
        // Picking the two-hour option stores 120 minutes and updates the shown limit.
        rule.onNodeWithText("2小时").performClick()
        rule.onNodeWithText("每日预警：120 分钟").assertExists()
        assertEquals(120, SettingsManager.usageLimitMinutes)
    }

    @Test
    fun reachingTheDailyLimitAlertsOnceADay() {
        TestBackend.signIn(phone = "13500000002", role = "ELDER")
        grantUsageAccess()
        // 90 minutes used against a 60-minute limit exceeds it.
        usedToday("com.example.video", "视频", 90)
        SettingsManager.usageLimitMinutes = 60
        // Without overlay permission the alert must fall back to a notification.
        ShadowSettings.setCanDrawOverlays(false)
        runLoop()
        // A second pass on the same day adds no event and no notification: the alert fires once
        // per day.
        runLoop()
        assertEquals(listOf("USAGE_LIMIT_EXCEEDED" to "MEDIUM"), events())
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        // a new limit clears today's mark; with overlays allowed the alert is the overlay
        SettingsManager.usageAlertDate = ""
        ShadowSettings.setCanDrawOverlays(true)
        runLoop()
        // The overlay window appears only after the main looper runs its queued work, so the
        // looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, events().size)
        assertEquals(1, alertOverlays().size)
        dismissAlertOverlays()
    }

    @Test
    fun longSessionsAndPaymentJumpsAreReportedOncePerLevel() {
        TestBackend.signIn(phone = "13500000003", role = "TEEN")
        runLoop()
        grantUsageAccess()
        installPackage("com.ss.android.ugc.aweme", "抖音")
        installPackage("com.eg.android.AlipayGphone", "支付宝")
        // Events stamped after every earlier query count as new for UsageSessionMonitor, whose
        // state survives from other tests.
        val base = later()
        foreground("com.ss.android.ugc.aweme", base)
        usageEvent("com.ss.android.ugc.aweme", base + 2 * min - 500, UsageEvents.Event.ACTIVITY_PAUSED)
        // The video app runs until 500 ms before the two-minute mark, then the payment app comes
        // to the front. That is one social-video-to-payment jump.
        foreground("com.eg.android.AlipayGphone", base + 2 * min)
        runBlocking {
            // At 3 minutes the payment session is only 1 minute long, below any session level, so
            // only the jump is reported: one jump gives MEDIUM.
            UsageSessionMonitor.check(app, base + 3 * min)
            assertEquals(listOf("PAYMENT_JUMP_ALERT" to "MEDIUM"), events())
            // At 8 minutes the payment session is 6 minutes, past the 5-minute HIGH cutoff. Only
            // HIGH is reported, not MEDIUM as well, and the check at 9 minutes adds nothing
            // because each level is reported once.
            UsageSessionMonitor.check(app, base + 8 * min)
            UsageSessionMonitor.check(app, base + 9 * min)
        }
        assertEquals(listOf("PAYMENT_JUMP_ALERT" to "MEDIUM", "LONG_SESSION_ALERT" to "HIGH"), events())
        shadowOf(Looper.getMainLooper()).idle()
        dismissAlertOverlays()
    }

    @Test
    fun sessionsEndOffScreenAndTheListsDecideUsageAlerts() {
        TestBackend.signIn(phone = "13500000006", role = "TEEN")
        runLoop()
        grantUsageAccess()
        installPackage("tv.danmaku.bili", "哔哩哔哩")
        installPackage("com.smile.gifmaker", "快手")
        installPackage("com.game.black", "黑名单游戏")
        val base = later()
        runBlocking {
            SettingsManager.addToWhitelist("tv.danmaku.bili") // used 10 minutes: whitelisted, no alert
            foreground("tv.danmaku.bili", base)
            // The whitelisted app has been in front for 10 minutes at this check but raises
            // nothing.
            UsageSessionMonitor.check(app, base + 10 * min)
            foreground("com.smile.gifmaker", base + 11 * min) // locked after 2 minutes
            // Screen-off ends that app's session at 2 minutes. Without this, the check at 18
            // minutes would count 7 minutes and alert.
            usageEvent(null, base + 13 * min, UsageEvents.Event.SCREEN_NON_INTERACTIVE)
            UsageSessionMonitor.check(app, base + 18 * min)
            foreground("com.smile.gifmaker", base + 20 * min) // left after 2 minutes
            // Leaving the app ends the session at 2 minutes, not the 7 minutes that would run up
            // to the check.
            usageEvent("com.smile.gifmaker", base + 22 * min, UsageEvents.Event.ACTIVITY_PAUSED)
            UsageSessionMonitor.check(app, base + 27 * min)
            assertEquals(emptyList<Pair<String, String>>(), events())

            SettingsManager.remoteBlacklist = setOf("com.game.black") // as pulled from the parent's settings
            foreground("com.game.black", base + 28 * min)
            // A blacklisted app is reported 10 seconds into its session, at HIGH, with its
            // installed label as appName.
            UsageSessionMonitor.check(app, base + 28 * min + 10_000)
        }
        assertEquals(listOf("BLACKLIST_APP_USED" to "HIGH"), events())
        assertEquals("黑名单游戏", deviceEvents().single().getString("appName"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alertOverlays().size)
        dismissAlertOverlays()

        runBlocking { // a screen change inside an app keeps its session
            // A pause followed 300 ms later by a resume of the same app keeps one session, so no
            // second blacklist event follows.
            usageEvent("com.game.black", base + 29 * min, UsageEvents.Event.ACTIVITY_PAUSED)
            foreground("com.game.black", base + 29 * min + 300)
            UsageSessionMonitor.check(app, base + 29 * min + 10_000)
            foreground("com.smile.gifmaker", base + 30 * min)
            usageEvent("com.smile.gifmaker", base + 33 * min, UsageEvents.Event.ACTIVITY_PAUSED)
            foreground("com.smile.gifmaker", base + 33 * min + 300)
            // The 300 ms gap at 33 minutes does not split the session, so it runs 6 minutes, from
            // 30 to 36, and gives a MEDIUM long-session alert. Split, each half would be 3 minutes
            // and raise nothing.
            UsageSessionMonitor.check(app, base + 36 * min)
        }
        assertEquals(listOf("BLACKLIST_APP_USED" to "HIGH", "LONG_SESSION_ALERT" to "MEDIUM"), events())
        shadowOf(Looper.getMainLooper()).idle()
        dismissAlertOverlays()
    }

    @Test
    fun aStartedServiceDoesNotReplayTheDaysEarlierUsage() {
        TestBackend.signIn(phone = "13500000007", role = "TEEN")
        grantUsageAccess()
        installPackage("com.ss.android.ugc.aweme", "抖音")
        installPackage("com.bank.old", "某银行")
        installPackage("com.eg.android.AlipayGphone", "支付宝")
        val device = JSONObject().put("deviceId", SettingsManager.deviceId)
        TestBackend.post("/api/devices/register", device)
        // The device is registered first so that its settings can be posted.
        TestBackend.post("/api/devices/settings", device.put("settings", JSONObject().put("notifyPopup", false))) // reported only
        val now = System.currentTimeMillis()
        // The video-then-bank pair 10 and 9 minutes ago is an earlier jump that a new service must
        // not report.
        foreground("com.ss.android.ugc.aweme", now - 10 * min) // earlier today
        foreground("com.bank.old", now - 9 * min)
        // The video-then-payment pair 40 and 30 seconds ago is recent enough to count, and
        // screen-off at 20 seconds ends that session.
        foreground("com.ss.android.ugc.aweme", now - 40_000) // within the last loop
        foreground("com.eg.android.AlipayGphone", now - 30_000)
        usageEvent(null, now - 20_000, UsageEvents.Event.SCREEN_NON_INTERACTIVE)
        // Creating the service starts its loop. The test waits for its first event, then stops it.
        val service = Robolectric.buildService(MonitorService::class.java).create()
        rule.awaitTrue { deviceEvents().isNotEmpty() }
        service.destroy()
        // Only the recent jump is reported. The earlier usage of the day is skipped rather than
        // replayed.
        assertEquals(listOf("PAYMENT_JUMP_ALERT" to "com.eg.android.AlipayGphone"),
            deviceEvents().map { it.getString("type") to it.getString("packageName") })
    }

    @Test
    fun heartbeatCarriesTheLocationAndLocationSwitchesAreReported() {
        TestBackend.signIn(phone = "13500000004", role = "ELDER")
        // Coarse location permission alone is enough for the heartbeat to include the last known
        // fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis()
        })
        runLoop()
        // Binding with the pairing code attaches the device to a parent id, so the device list can
        // then be read from the parent's side.
        TestBackend.post("/api/devices/bind", JSONObject().put("pairingCode", SettingsManager.pairingCode).put("parentId", "p-loc"))
        val device = TestBackend.get("/api/devices?parentId=p-loc").getJSONArray("devices").getJSONObject(0)
        // The latitude sent by the heartbeat arrives unchanged, within floating-point tolerance.
        assertEquals(31.2, device.getDouble("lastLat"), 1e-9)
        assertTrue(device.getBoolean("online"))

        lm.setLocationEnabled(false)
        runLoop()
        // Two passes with location off still give a single LOCATION_DISABLED event. Turning
        // location back on gives one LOCATION_RESTORED at LOW.
        runLoop()
        lm.setLocationEnabled(true)
        runLoop()
        assertEquals(listOf("LOCATION_DISABLED" to "HIGH", "LOCATION_RESTORED" to "LOW"), events())
    }

    @Test
    fun settingsSetPromptModeWhitelistLimitAndTheTeenInstallBlock() {
        TestBackend.signIn(phone = "13500000005", role = "TEEN")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNode(hasText("设置") and isSelectable()).performClick()
        rule.onNodeWithText("严格模式").performClick()
        assertTrue(SettingsManager.isStrictMode)
        // The first text field is the whitelist input; entries are package names.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("com.family.chat")
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("com.family.chat").assertExists()
        assertTrue(SettingsManager.isPackageWhitelisted("com.family.chat"))
        rule.onAllNodes(isToggleable())[0].performClick() // daily limit on, 120 by default
        assertEquals(120, SettingsManager.usageLimitMinutes)

        // install block: no admin yet, so the system's activation page is asked for
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        // The toggle asks for the system's device-admin activation screen, expecting a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        // The admin is made active before RESULT_OK comes back, so the screen can apply the
        // install restriction when it handles the result.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(DevicePolicyController.adminComponent(app))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        rule.waitForText("已开启：孩子无法自行安装任何新 APP")
        val um = app.getSystemService(UserManager::class.java)
        // Turning the block on sets DISALLOW_INSTALL_APPS for the user, and turning it off clears
        // it again.
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.waitForText("关闭：孩子可自由安装应用")
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
    }
}
