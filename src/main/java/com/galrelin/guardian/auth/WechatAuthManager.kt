/*
 * Creates and registers one WeChat API object for the configured app id and uses it to send a
 * userinfo authorization request. login returns false when init produced no api object or WeChat
 * is not installed.
 */
package com.galrelin.guardian.auth

import android.content.Context
import com.galrelin.guardian.AuthConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信授权。
 */
object WechatAuthManager {

    val APP_ID: String = AuthConfig.WECHAT_APP_ID

    private var api: IWXAPI? = null

    fun init(context: Context) {
        // An empty app id leaves api null, so isConfigured stays false and login returns false.
        if (APP_ID.isEmpty() || api != null) return
        val inst = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
        api = inst
        inst?.registerApp(APP_ID)
    }

    fun isConfigured(): Boolean = api != null

    fun login(context: Context): Boolean {
        val inst = api ?: return false
        if (!inst.isWXAppInstalled) return false
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "family_guardian"
        return inst.sendReq(req)
    }
}
