/*
 * Runs QQ login through the Tencent SDK. init lazily creates one shared Tencent instance, login
 * starts the SDK login with a one-shot listener, and handleActivityResult forwards activity
 * results to that listener. The caller's callback and the listener stay in pendingCallback and
 * pendingListener until onComplete, onError or onCancel fires. Each handler clears both fields and
 * then invokes the callback with either openId and token or an error string. An empty APP_ID or an
 * SDK failure makes init return null and login report an error string.
 */
package com.galrelin.guardian.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galrelin.guardian.AuthConfig
import com.tencent.tauth.DefaultUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * QQ 授权登录。SDK 回调要求 Activity 透传到 [com.tencent.tauth.Tencent.onActivityResultData]。
 * - [init]/[login] 都做防护：appId 为空或 SDK 调用失败时不会抛出未处理异常，[login] 走回调报错。
 * - FileProvider 的 authorities 来自 [AuthConfig.AUTHORITIES_SUFFIX]。
 */
object QQAuthManager {

    private const val TAG = "QQAuthManager"

    val APP_ID: String = AuthConfig.QQ_APP_ID

    private val authorities: String get() = AuthConfig.AUTHORITIES_SUFFIX

    /**
     * Written only inside the synchronized init; it stays null while APP_ID is empty or creation
     * fails, so init tries again on the next call.
     */
    @Volatile
    private var tencent: Tencent? = null

    /**
     * Non-null only while a login is in flight; handleActivityResult does nothing while it is
     * null.
     */
    @Volatile
    internal var pendingListener: DefaultUiListener? = null

    private var pendingCallback: ((openId: String?, accessToken: String?, errorMsg: String?) -> Unit)? = null

    fun isConfigured(): Boolean = APP_ID.isNotEmpty()

    @Synchronized
    fun init(context: Context): Tencent? {
        tencent?.let { return it }
        if (APP_ID.isEmpty()) {
            Log.w(TAG, "init skipped: QQ_APP_ID empty")
            return null
        }
        return try {
            val inst = Tencent.createInstance(APP_ID, context.applicationContext, authorities)
            if (inst == null) {
                Log.e(TAG, "Tencent.createInstance returned null")
                null
            } else {
                Tencent.setIsPermissionGranted(true)
                tencent = inst
                Log.i(TAG, "Tencent instance created, appId=$APP_ID")
                inst
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Tencent.createInstance failed", t)
            null
        }
    }

    fun login(activity: Activity, callback: (openId: String?, accessToken: String?, errorMsg: String?) -> Unit) {
        // Falls back to init with the activity, and init itself keeps only the application
        // context.
        val t = tencent ?: init(activity)
        if (t == null) {
            callback(null, null, "qq_not_configured")
            return
        }
        // Only one pending callback is held, so starting a second login before the first finishes
        // replaces it.
        pendingCallback = callback
        val listener = object : DefaultUiListener() {
            override fun onComplete(response: Any?) {
                Log.i(TAG, "login onComplete")
                // The callback is taken and both fields are cleared before parsing, so a repeated
                // SDK callback finds null and invokes nothing.
                val cb = pendingCallback
                pendingCallback = null
                pendingListener = null
                try {
                    val json = response as? JSONObject
                    val openId = json?.optString("openid").orEmpty()
                    val accessToken = json?.optString("access_token").orEmpty()
                    // For example, a response with an openid but an empty access_token yields
                    // qq_no_token, and no token is set on the SDK instance.
                    if (openId.isEmpty() || accessToken.isEmpty()) {
                        cb?.invoke(null, null, "qq_no_token")
                        return
                    }
                    // expires_in is handed to the SDK as a string and defaults to "0" when absent.
                    val expires = json?.optString("expires_in", "0") ?: "0"
                    t.setAccessToken(accessToken, expires)
                    t.setOpenId(openId)
                    cb?.invoke(openId, accessToken, null)
                } catch (t: Throwable) {
                    Log.e(TAG, "parse login response failed", t)
                    cb?.invoke(null, null, "qq_parse_error")
                }
            }

            override fun onError(e: UiError?) {
                Log.e(TAG, "login onError: code=${e?.errorCode} msg=${e?.errorMessage} detail=${e?.errorDetail}")
                val cb = pendingCallback
                pendingCallback = null
                pendingListener = null
                // The error string embeds the SDK code, so code 3 gives qq_error_3 and a null
                // UiError gives qq_error_-1.
                cb?.invoke(null, null, "qq_error_${e?.errorCode ?: -1}")
            }

            override fun onCancel() {
                Log.i(TAG, "login onCancel")
                val cb = pendingCallback
                pendingCallback = null
                pendingListener = null
                cb?.invoke(null, null, "qq_cancel")
            }
        }
        pendingListener = listener
        try {
            t.login(activity, "all", listener)
        } catch (t: Throwable) {
            Log.e(TAG, "tencent.login threw", t)
            // No listener will fire when launching throws, so the fields are cleared and the local
            // callback is called directly.
            pendingCallback = null
            pendingListener = null
            callback(null, null, "qq_launch_failed")
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val listener = pendingListener ?: return
        try {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener)
        } catch (t: Throwable) {
            Log.e(TAG, "onActivityResultData failed", t)
        }
    }
}
