/*
 * Drives MainActivity's login screen end to end under Robolectric against the stub backend: SMS
 * code login, input mistakes, QQ login and WeChat login. Most tests tick the agreement checkbox
 * through agree() first, because the get-code tap is refused until it is ticked. Neither QQ nor
 * WeChat is installed, so the test answers in their place. For QQ it takes the recorded
 * started-for-result intent and returns a result to it. For WeChat it sends the SDK's response
 * message itself and builds WXEntryActivity from the intent that message starts. Each outcome is
 * read from the screen and from the login state stored in SettingsManager.
 */
package com.galrelin.guardian

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1-3 through MainActivity and the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp")
class LoginTest {
    /**
     * This init block comes before the rule property, so it runs before the rule is created and
     * before MainActivity can make its first request.
     */
    init {
        TestBackend.start()
    }

    /**
     * mainThreadEffects is passed to the rule as its effect context, and that overload needs the
     * experimental opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(mainThreadEffects)

    /**
     * The agreement checkbox is taken to be the only toggleable node on the login screen; onNode
     * fails if more than one matches.
     */
    private fun agree() = rule.onNode(isToggleable()).performClick()

    private fun typePhone(phone: String) = rule.onNodeWithText("手机号").performTextInput(phone)

    @Test
    fun smsCodeLogsInAndLeavesTheLoginScreen() {
        agree()
        typePhone("13800000001")
        // awaitSms runs the get-code tap and returns the code texted to this number. That code is
        // used below to log in and to check that only one code was sent.
        val code = rule.awaitSms("13800000001") { rule.onNodeWithText("获取验证码").performClick() }
        // the countdown holds the button: a tap during it texts no second code
        rule.onNodeWithText("后重发", substring = true).performClick()
        // The sleep gives a second request, if one were wrongly sent, time to reach the backend
        // before the sent codes are counted.
        Thread.sleep(500)
        rule.waitForIdle()
        // Exactly one code on record shows that the tap during the countdown texted nothing.
        assertEquals(listOf(code), TestBackend.smsCodes("13800000001"))
        rule.onNodeWithText("验证码").performTextInput(code)
        rule.onNodeWithText("立即登录").performClick()
        // Reaching the role picker shows that the login went through.
        rule.waitForText("选择使用角色")
        assertTrue(SettingsManager.isLoggedIn)
        assertTrue(SettingsManager.authUserNo.isNotEmpty())
        // 我的 shows the phone signed in with, and no binding form
        rule.onAllNodesWithText("选择 →")[1].performClick()
        rule.onNodeWithText("开始使用").performClick()
        rule.onNode(hasText("我的") and isSelectable()).performClick()
        rule.onNodeWithText("手机号：13800000001").assertExists()
        rule.onNodeWithText("登录方式：短信").assertExists()
        // The binding form is absent because the account already has the phone it signed in with.
        rule.onNodeWithText("绑定手机号").assertDoesNotExist()
    }

    @Test
    fun harmlessMistakesShowTheirMessages() {
        // The number is typed before agreeing, so the first tap only meets the agreement check. It
        // has eleven digits but is still rejected later as a wrong phone number.
        typePhone("12345678901")
        rule.onNodeWithText("获取验证码").performClick()
        // The agreement message is checked without waiting, because it appears before any request
        // is made.
        rule.onNodeWithText("请先阅读并同意《用户协议》与《隐私政策》").assertExists()
        agree()
        rule.onNodeWithText("获取验证码").performClick()
        rule.waitForText("请输入正确的手机号")
        // performTextReplacement finds the phone field by its current text, the number typed
        // above.
        rule.onNodeWithText("12345678901").performTextReplacement("13800000002")
        rule.awaitSms("13800000002") { rule.onNodeWithText("获取验证码").performClick() }
        // A code other than the one texted should be refused with the expired-or-wrong message.
        rule.onNodeWithText("验证码").performTextInput("000000")
        rule.onNodeWithText("立即登录").performClick()
        rule.waitForText("验证码错误或已过期")
        assertEquals(false, SettingsManager.isLoggedIn)
    }

    /** Taps QQ 登录 and returns the intent that starts the QQ app's login activity. */
    private fun clickQq(): Intent {
        rule.onNodeWithText("QQ 登录").performClick()
        rule.waitForIdle()
        // Robolectric records the startActivityForResult call instead of launching anything. The
        // request code and the QQ package show that the SDK tried to open the QQ app's login.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Tencent.REQUEST_LOGIN, started.requestCode)
        assertEquals(Tencent.QQ_PACKAGE, started.intent.`package`)
        return started.intent
    }

    /** The test plays the QQ app answering its login activity. */
    private fun qqAnswers(request: Intent, resultCode: Int, data: Intent?) {
        // receiveResult matches the recorded request intent and delivers resultCode and data to
        // the activity as the QQ app's answer.
        shadowOf(rule.activity).receiveResult(request, resultCode, data)
    }

    @Test
    fun qqLoginUsesTheQqAnswer() {
        agree()
        val request = clickQq()
        // Made-up openid, token and expiry, in the JSON shape that is put under KEY_RESPONSE.
        val answer = """{"openid":"qq-open-1","access_token":"tok","expires_in":"7776000"}"""
        qqAnswers(request, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, answer))
        rule.waitForText("选择使用角色")
        assertTrue(SettingsManager.isLoggedIn)
        assertEquals("QQ", SettingsManager.authProvider)
    }

    @Test
    fun qqCancelOrErrorShowsTheFailure() {
        agree()
        // Two failure shapes must show the same message: a cancelled result with no data, and an
        // OK result that carries only KEY_ERROR_CODE -6.
        qqAnswers(clickQq(), Activity.RESULT_CANCELED, null)
        rule.waitForText("QQ 授权失败或被取消")
        qqAnswers(clickQq(), Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_ERROR_CODE, -6))
        rule.waitForText("QQ 授权失败或被取消")
        assertEquals(false, SettingsManager.isLoggedIn)
    }

    @Test
    fun wechatSendsTheRequestAndItsAnswerLogsIn() {
        agree()
        rule.onNodeWithText("微信登录").performClick()
        // Without a WeChat app the tap shows the not-installed message. The answer below still
        // logs in.
        rule.waitForText("未安装微信或微信未配置")

        // The test plays WeChat: its answer arrives through the SDK's own message channel.
        val resp = SendAuth.Resp().apply { code = "wx-code-1"; state = "family_guardian" }
        // MMessageActV2.send starts an activity addressed to the target package and class with
        // these args, standing in for WeChat's delivery.
        MMessageActV2.send(rule.activity, MMessageActV2.Args().apply {
            targetPkgName = rule.activity.packageName
            targetClassName = WXEntryActivity::class.java.name
            token = "com.tencent.mm.openapi.token"
            // The appid is the app's own configured WeChat id.
            content = "weixin://sendresp?appid=" + AuthConfig.WECHAT_APP_ID
            // toBundle writes the SendAuth response into the bundle, and the token is repeated
            // under wx_token_key.
            bundle = Bundle().also { resp.toBundle(it) }.apply { putString("wx_token_key", token) }
        })
        // Under Robolectric the started activity is only recorded, so its intent is used to build
        // WXEntryActivity by hand.
        val delivered = shadowOf(rule.activity).nextStartedActivity
        val wx = Robolectric.buildActivity(WXEntryActivity::class.java, delivered).create().get()
        // WXEntryActivity finishing is taken as the sign that it has handled the answer. The loop
        // drains the main looper every 20 ms until then, for at most ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (!wx.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // This fails if the ten seconds ran out before the activity finished.
        assertTrue(wx.isFinishing)
        assertTrue(SettingsManager.isLoggedIn)
        assertEquals("微信", SettingsManager.authProvider)
    }
}
