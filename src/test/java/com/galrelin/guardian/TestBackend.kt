package com.galrelin.guardian

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.galrelin.guardian.network.ApiClient
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.parent.network.ParentApiClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The stub backend (stubs/backend.py) started once per test JVM, on a free port, with both API
 * clients pointed at the address it prints. Tests play the other side (a guarded device, a
 * parent, the SMS inbox) through [get]/[post].
 */
object TestBackend {
    private val process: Process = ProcessBuilder("python3", "stubs/backend.py", "0").redirectErrorStream(true).start()
    private val output = process.inputStream.bufferedReader()
    val url: String = output.readLine().substringAfter("backend listening on ").trim()

    /** What the stub printed after its address: the SMS codes it "sent". */
    private val lines = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        Thread { output.forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        ApiClient.baseUrl = url
        ParentApiClient.baseUrl = url
    }

    fun start() = url

    /** The SMS inbox: the codes sent to [phone] so far, oldest first. */
    fun smsCodes(phone: String): List<String> =
        lines.filter { it.startsWith("SMS to $phone: ") }.map { it.substringAfterLast(' ') }

    /** A session from the backend (SMS login, or QQ with an openid), saved as the app saves it. */
    fun signIn(phone: String? = null, qqOpenId: String? = null, role: String? = null): JSONObject {
        val session = if (phone != null) {
            val before = smsCodes(phone).size
            post("/api/auth/sms/send", JSONObject().put("phone", phone))
            repeat(250) { if (smsCodes(phone).size == before) Thread.sleep(20) }
            post("/api/auth/sms/verify", JSONObject().put("phone", phone).put("code", smsCodes(phone).last()))
        } else {
            post("/api/auth/oauth", JSONObject().put("provider", "qq").put("code", JSONObject().put("openid", qqOpenId).toString()))
        }
        val user = session.getJSONObject("user")
        SettingsManager.saveAuth(session.getString("token"), user.getString("userId"), user.getString("displayName"), user.getString("userNo"))
        if (role != null) SettingsManager.role = role
        return session
    }

    fun get(path: String): JSONObject = request(path, null)

    fun post(path: String, body: JSONObject): JSONObject = request(path, body)

    private fun request(path: String, body: JSONObject?): JSONObject {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }
}

/**
 * Compose effects on the main thread, as on a device (ui-test's default dispatcher would resume
 * coroutines on the IO thread that finished their request).
 */
val mainThreadEffects: kotlin.coroutines.CoroutineContext = kotlinx.coroutines.Dispatchers.Main

/** Waits for a condition that the app's background work fulfils, idling its main thread meanwhile. */
fun ComposeTestRule.awaitTrue(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 10 s; on screen: ${screenTexts()}" }
        waitForIdle()
        Thread.sleep(20)
    }
}

/** Runs [send] (the app asks for a code) and returns the new code the stub texted to [phone]. */
fun ComposeTestRule.awaitSms(phone: String, send: () -> Unit): String {
    val before = TestBackend.smsCodes(phone).size
    send()
    awaitTrue { TestBackend.smsCodes(phone).size > before }
    return TestBackend.smsCodes(phone).last()
}

/** Waits for a text to show (work on Dispatchers.IO and the backend take real time). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    awaitTrue { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Every text on screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

fun File.ensureParent() = apply { parentFile?.mkdirs() }

/** Android installs a package with a label, an installer and requested permissions. */
fun installPackage(pkg: String, label: String, installer: String? = null, vararg perms: String) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        requestedPermissions = arrayOf(*perms)
    })
    @Suppress("DEPRECATION")
    if (installer != null) app.packageManager.setInstallerPackageName(pkg, installer)
}

/** The events the backend keeps for this device, oldest first. */
fun deviceEvents(): List<JSONObject> =
    TestBackend.get("/api/events?deviceId=${SettingsManager.deviceId}").getJSONArray("events").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

/** AlertOverlayManager's windows on screen (not the activity's). */
fun alertOverlays(): List<LinearLayout> =
    Shadow.extract<ShadowWindowManagerImpl>(ApplicationProvider.getApplicationContext<Application>().getSystemService(WindowManager::class.java))
        .views.filterIsInstance<LinearLayout>()

/** Taps 我知道了 on every overlay (AlertOverlayManager shows one at a time). */
fun dismissAlertOverlays() = alertOverlays().forEach { v -> v.children.filterIsInstance<Button>().single().performClick() }
