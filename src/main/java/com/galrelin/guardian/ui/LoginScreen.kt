/*
 * Renders a phone-and-SMS-code login form, two third-party authorization buttons, a consent
 * checkbox and a dialog that shows the agreement or privacy text. The composable keeps every piece
 * of form state in remembered MutableState holders and passes those holders to the top-level
 * doSend and doLogin functions, which read and write them from coroutines launched in the screen's
 * scope. A successful send starts a 60-second countdown that a LaunchedEffect lowers once per
 * second. A successful SMS login or "qq" authorization stores the session through SettingsManager
 * and then calls onLoggedIn. Each of the send, SMS login and authorization handlers checks the
 * consent flag first and stops with an error message when it is unset.
 */
package com.galrelin.guardian.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.R
import com.galrelin.guardian.auth.QQAuthManager
import com.galrelin.guardian.auth.WechatAuthManager
import com.galrelin.guardian.network.ApiClient
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * onLoggedIn runs only after SettingsManager.saveAuth has stored a session, and it is called from
 * inside a coroutine launched in this screen's scope rather than during composition.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    // This scope belongs to the composition, so leaving the screen cancels any send, login or
    // authorization that is still running.
    val scope = rememberCoroutineScope()
    // The holders are kept as objects, not only as delegates, because doSend and doLogin take the
    // MutableState itself and write their results back into it.
    val phoneState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    val countdownState = remember { mutableIntStateOf(0) }
    // doSend fills this with the code echoed in a successful send response.
    val devCodeState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val agreedState = remember { mutableStateOf(false) }
    var phone by phoneState
    var code by codeState
    // Read-only here: only doSend changes the sending flag, through sendingState.
    val sending by sendingState
    var loading by loadingState
    var countdown by countdownState
    var error by errorState
    var agreed by agreedState
    // Drives the dialog at the end of the screen; a non-null value shows it and null hides it.
    var legalDoc by remember { mutableStateOf<String?>(null) } // "agreement" | "privacy" | null
    // Only the length is checked because the phone field's filter already strips everything but
    // digits, so 11 characters means 11 digits.
    val phoneValid = phone.length == 11

    // 倒计时：每秒 -1
    androidx.compose.runtime.LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it and schedules the next
        // tick; at 0 the body does nothing and the chain stops. Starting from 60, it reaches 0
        // after about 60 seconds.
        if (countdown > 0) {
            kotlinx.coroutines.delay(1000)
            countdown -= 1
        }
    }

    // Local wrapper that binds the top-level doSend to this screen's state holders.
    fun doSend() = doSend(scope, sendingState, agreedState, errorState, context, phoneState, devCodeState, countdownState)

    fun doLogin() = doLogin(scope, loadingState, agreedState, errorState, onLoggedIn, phoneState, codeState)

    /**
     * 微信 / QQ 授权登录。
     * QQ：QQAuthManager.login() 拿到授权凭证，再走 ApiClient.oauthLogin。
     * 微信：这里只负责拉起微信授权，不产生会话。
     */
    fun doOauth(provider: String) {
        // loading is shared with SMS login, so a pending SMS login also blocks authorization, and
        // a second tap does nothing while one is running.
        if (loading) return
        Log.d("LoginScreen", "doOauth($provider) agreed=$agreed")
        if (!agreed) {
            error = "请先阅读并同意《用户协议》与《隐私政策》"
            Log.d("LoginScreen", "doOauth($provider) blocked: not agreed")
            return
        }
        scope.launch {
            loading = true
            error = null
            // Only the "qq" branch can yield a session; every other branch either returns early or
            // sets its own error and yields null.
            val session: ApiClient.AuthSession? = when (provider) {
                "qq" -> {
                    if (!QQAuthManager.isConfigured()) {
                        error = "QQ 未配置：请在 AuthConfig.QQ_APP_ID 填入 QQ 互联 AppID"
                        loading = false; return@launch
                    }
                    // suspendCoroutine turns the callback API into a suspension point; the
                    // coroutine resumes only when LoginScreenQqCallback resumes cont. findActivity
                    // throws if the context has no Activity behind it.
                    val cred = suspendCoroutine<String?> { cont ->
                        QQAuthManager.login(findActivity(context), LoginScreenQqCallback(cont))
                    }
                    // A null credential stands for both a failed and a cancelled authorization.
                    if (cred == null) {
                        error = "QQ 授权失败或被取消"
                        loading = false; return@launch
                    }
                    ApiClient.oauthLogin("qq", cred)
                }
                "wechat" -> {
                    if (!WechatAuthManager.isConfigured()) {
                        error = "微信未配置：请在 AuthConfig.WECHAT_APP_ID 填入微信开放平台 AppID"
                        loading = false; return@launch
                    }
                    // login reports only whether the authorization request could be started; it
                    // returns no session to this screen.
                    val ok = WechatAuthManager.login(context)
                    if (!ok) {
                        error = "未安装微信或微信未配置"
                        loading = false; return@launch
                    }
                    // Cleared here because the screen does not wait for a result on this path.
                    loading = false
                    null
                }
                else -> {
                    error = "不支持的登录方式"
                    loading = false
                    null
                }
            }
            // Cleared on every path that reaches here, including a successful "qq" login, before
            // navigation.
            loading = false
            if (session != null) {
                SettingsManager.saveAuth(session.token, session.user.userId, session.user.displayName, session.user.userNo)
                // Only the QQ branch returns a session here.
                SettingsManager.authProvider = "QQ"
                onLoggedIn()
            } else if (provider != "wechat") {
                error = error ?: "登录失败，请检查网络或后端服务"
            }
        }
    }

    // Vertical scrolling lets the fixed-size content stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // App 文案（Logo + 名称 + 欢迎语）
        Image(
            painter = painterResource(R.drawable.ic_inapp),
            contentDescription = "全家守卫",
            modifier = Modifier.size(112.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "家庭数字安全管家",
            color = AppColors.textSecondary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        Text("登录全家守卫", color = AppColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("手机号登录后可同步家人设备与预警", color = AppColors.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)

        // 卡片：验证码登录主入口
        Spacer(Modifier.height(24.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {

        Column(modifier = Modifier.padding(20.dp)) {
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("手机号") },
                leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(16.dp))
            // Same filter as the phone field, capped at 6 digits.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("验证码") },
                leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                trailingIcon = {
                    TextButton(onClick = { doSend() }, enabled = phoneValid && !sending && countdown == 0) {
                        // sending is checked before countdown, so "sending" wins while a request
                        // runs; with countdown at 42 the label reads "42s" plus the resend text.
                        // The button is enabled only for a valid phone, no send in flight and a
                        // countdown of 0.
                        Text(
                            when {
                                sending -> "发送中…"
                                countdown > 0 -> "${countdown}s 后重发"
                                else -> "获取验证码"
                            }
                        )
                    }
                },
            )
            Spacer(Modifier.height(20.dp))
            // Enabled regardless of code length or consent: doLogin checks consent itself, and a
            // wrong code only shows up as a null session from the server call.
            Button(
                onClick = { doLogin() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = phoneValid && !loading,
                shape = RoundedCornerShape(12.dp),
            ) { Text("立即登录") }
        }
        }

        // Every handler clears error when it starts a request, so the message disappears as soon
        // as a retry begins.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both lines take weight 1f, so they split the width left over by the label evenly on
            // either side.
            Box(Modifier.height(1.dp).weight(1f).background(AppColors.outline))
            Text("  其他登录方式  ", color = AppColors.textHint, fontSize = 12.sp)
            Box(Modifier.height(1.dp).weight(1f).background(AppColors.outline))
        }
        // Both authorization buttons below are disabled until agreed is set, so the consent check
        // inside doOauth is a second guard.
        Spacer(Modifier.height(16.dp))

        // 微信登录（绿色）
        Button(
            onClick = { doOauth("wechat") },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !loading && agreed,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
        ) { WechatLoginLabel() }
        Spacer(Modifier.height(10.dp))
        // QQ 登录（蓝色）
        Button(
            onClick = { doOauth("qq") },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !loading && agreed,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF12B7F5)),
        ) { QqLoginLabel() }

        Spacer(Modifier.height(16.dp))
        // 隐私政策勾选
        val agreement = remember {
            buildAnnotatedString {
                append("我已阅读并同意")
                // The tag marks the clickable span; the onClick below looks up this tag by
                // character offset to decide which document to open.
                pushStringAnnotation(tag = "agreement", annotation = "agreement")
                withStyle(SpanStyle(color = AppColors.primary, fontWeight = FontWeight.Medium)) { append("《用户协议》") }
                pop()
                append("与")
                pushStringAnnotation(tag = "privacy", annotation = "privacy")
                withStyle(SpanStyle(color = AppColors.primary, fontWeight = FontWeight.Medium)) { append("《隐私政策》") }
                pop()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The checkbox is the only control that sets agreed, and it gates every login path.
            Checkbox(checked = agreed, onCheckedChange = { agreed = it })
            // A tap outside both tagged spans finds no annotation and does nothing. Any tag other
            // than "agreement" opens the privacy text.
            ClickableText(
                text = agreement,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = AppColors.textSecondary, textAlign = TextAlign.Start
                ),
                onClick = { pos ->
                    val ann = agreement.getStringAnnotations(pos, pos).firstOrNull()
                    if (ann != null) legalDoc = when (ann.tag) { "agreement" -> "agreement"; else -> "privacy" }
                }
            )
        }
    }

    // 协议弹窗
    legalDoc?.let { doc ->
        val (title, body) = if (doc == "agreement") {
            "用户协议" to """全家守卫（以下简称"本软件"）用户协议

一、协议的接受
您在注册、登录或使用本软件前，请仔细阅读本协议。一旦勾选同意或开始使用，即表示您已理解并接受本协议全部条款。

二、服务说明
本软件是一款面向家庭的安全守护工具，提供以下能力：
1. 长辈防诈：监测新安装应用与下载行为，对高风险行为弹出预警（含语音播报）；
2. 青少年防诱导：监测应用安装与使用时长，可由家长开启"禁止自行安装应用"的设备管理限制；
3. 位置与失联守护：记录设备位置、定时心跳，家长端在设备失联时收到红色警报并可一键回拨；
4. 家长端管理：查看被守护设备的事件流、设备列表，并进行绑定与管理。

三、账户与设备
您需使用手机号与短信验证码登录，并可设置监护口令。请妥善保管账户信息，因账户泄露导致的后果由您自行承担。

四、用户义务
1. 本软件仅用于守护家庭成员（长辈、子女）的网络安全，不得用于监控非家庭成员或任何非法目的；
2. 不得利用本软件从事破解、骚扰、侵犯他人隐私等违法违规行为；
3. 如您为未成年人，请在监护人陪同下使用。

五、数据与隐私
本软件对设备信息的收集与使用遵循《隐私政策》。我们不读取您的短信内容、聊天内容与验证码，仅采集安装、下载、使用时长、位置等必要安全数据。

六、免责声明
1. 预警能力依赖设备状态与系统权限，无法保证 100% 拦截所有风险，使用本软件不免除您自身的防范义务；
2. 因网络、设备或第三方原因导致的漏报、误报，本软件不承担责任。

七、协议的变更与终止
我们可能适时更新本协议，更新后将在软件内公示。您可随时停止使用并卸载本软件。

八、联系方式
如对本协议有疑问，可通过软件内反馈渠道与我们联系。"""
        } else {
            "隐私政策" to """全家守卫隐私政策

本政策说明我们如何收集、使用、存储和保护您的个人信息。

一、我们收集的信息
为提供安全守护能力，我们可能收集以下信息：
1. 账户信息：手机号、登录凭证（令牌）、昵称；
2. 设备信息：设备型号、系统版本、设备标识（用于绑定与识别）；
3. 安全事件：新安装应用信息、下载记录、应用使用时长；
4. 位置信息：经您授权后采集的设备位置；
5. 守护关系：您绑定的家庭成员与设备列表。

我们明确不收集：短信与聊天内容、验证码原文、屏幕内容、通讯录（除非您主动提供）。

二、信息的使用
上述信息仅用于：
1. 提供安装预警、下载监控、时长统计等守护功能；
2. 向家长端推送事件与失联警报；
3. 保障账户与设备安全、改进产品体验。

三、信息的存储与安全
您的数据存储于服务端，传输采用加密方式。我们采取合理措施防止数据泄露、篡改或丢失。

四、信息共享
我们不会向第三方出售或共享您的个人信息，除非：
1. 获得您的明确同意；
2. 依据法律法规或监管部门要求提供。

五、您的权利
您有权查询、更正或删除您的个人信息，并可在软件内解绑设备、注销账户。

六、未成年人保护
若使用者为未成年人，我们建议由监护人开通并管理相关守护功能，严格遵循最小必要原则采集数据。

七、联系我们
如对本政策有疑问或投诉，可通过软件内反馈渠道联系我们。"""
        }
        // Dismissing clears legalDoc, so the dialog is dropped on the next recomposition.
        LegalDialog(title = title, body = body, onDismiss = { legalDoc = null })
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity. The authorization
 * call needs an Activity, while LocalContext may give a wrapper around one.
 */
private fun findActivity(context: Context): Activity {
    var c: Context = context
    // The loop ends once c is no longer a wrapper; if no Activity was found by then, the search
    // has failed.
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    // error() throws IllegalStateException, which propagates out of the calling coroutine.
    error("No Activity found from context: $context")
}

/** SMS send shared by [LoginScreen] and [LoginScreenColumnContent]; the callers own the state. */
internal fun doSend(
    scope: CoroutineScope,
    sendingState: MutableState<Boolean>,
    agreedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    context: Context,
    phoneState: MutableState<String>,
    devCodeState: MutableState<String?>,
    countdownState: MutableIntState,
) {
    // The delegates read and write the caller's holders, so changes made inside the launched
    // coroutine recompose whichever screen owns them.
    var sending by sendingState
    val agreed by agreedState
    var error by errorState
    val phone by phoneState
    var devCode by devCodeState
    var countdown by countdownState
    // Ignores a repeated call while a send is still in flight.
    if (sending) return
    if (!agreed) {
        error = "请先阅读并同意《用户协议》与《隐私政策》"
        return
    }
    scope.launch {
        // Setting sending disables the resend button and switches its label until the response
        // arrives.
        sending = true
        error = null
        val result = ApiClient.sendSmsCode(phone)
        // Cleared before the result is checked; on success the 60-second countdown keeps the
        // button disabled anyway.
        sending = false
        // On success this stores the echoed code and starts the 60-second cooldown that the
        // screen's LaunchedEffect counts down.
        if (result.ok) {
            devCode = result.devCode ?: "888888"
            countdown = 60
            Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show()
        } else {
            // Only the "invalid_phone" error code gets its own message; any other failure shows
            // the generic send-failure text.
            error = if (result.error == "invalid_phone") "请输入正确的手机号" else "验证码发送失败，请检查后端服务"
        }
    }
}

/** SMS login shared by [LoginScreen] and [LoginScreenColumnContent]; the callers own the state. */
internal fun doLogin(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    agreedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onLoggedIn: () -> Unit,
    phoneState: MutableState<String>,
    codeState: MutableState<String>,
) {
    var loading by loadingState
    val agreed by agreedState
    var error by errorState
    val phone by phoneState
    val code by codeState
    // Ignores a repeated call while a login is still in flight.
    if (loading) return
    if (!agreed) {
        error = "请先阅读并同意《用户协议》与《隐私政策》"
        return
    }
    scope.launch {
        loading = true
        error = null
        // The shown code only tells a session from null, so any null result is reported as a wrong
        // or expired code.
        val session = ApiClient.verifySmsCode(phone, code)
        loading = false
        if (session != null) {
            // The session, phone and provider label are all saved before onLoggedIn, so whatever
            // that callback opens can already read them from SettingsManager.
            SettingsManager.saveAuth(session.token, session.user.userId, session.user.displayName, session.user.userNo)
            SettingsManager.authPhone = phone
            SettingsManager.authProvider = "短信"
            onLoggedIn()
        } else {
            error = "验证码错误或已过期"
        }
    }
}
