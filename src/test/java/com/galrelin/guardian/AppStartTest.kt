package com.galrelin.guardian

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): MainActivity under Robolectric with the stub backend, writing
 * target/start.png and printing the texts on screen. A new user lands on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp")
class AppStartTest {
    init {
        TestBackend.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginScreen() {
        rule.waitForIdle()
        listOf("登录全家守卫", "手机号", "验证码", "获取验证码", "立即登录", "微信登录", "QQ 登录").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithText("我已阅读并同意", substring = true).assertExists()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start.png").ensureParent()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Backend: ${TestBackend.url}\nScreen (target/start.png):\n" + rule.screenTexts().joinToString("\n") { "  $it" })
    }
}
