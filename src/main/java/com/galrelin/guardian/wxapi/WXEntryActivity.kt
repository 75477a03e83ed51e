/*
 * Handles the callback the WeChat SDK delivers after a login request. It takes the authorization
 * code and exchanges it with the backend through ApiClient.oauthLogin on an IO coroutine. On
 * success it stores the returned token and user in SettingsManager. Every path through onResp ends
 * in finish().
 */
package com.galrelin.guardian.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galrelin.guardian.auth.WechatAuthManager
import com.galrelin.guardian.network.ApiClient
import com.galrelin.guardian.settings.SettingsManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler is created here and reused by onNewIntent, so that method depends on
        // onCreate having run first.
        api = WXAPIFactory.createWXAPI(this, WechatAuthManager.APP_ID, false)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest callback, not the
        // launching one.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Only the SendAuth (login) response is handled
        if (resp == null || resp.type != ConstantsAPI.COMMAND_SENDAUTH || resp !is SendAuth.Resp) {
            finish()
            return
        }
        val code = resp.code
        // A null or empty code closes the activity without contacting the server.
        if (code.isNullOrEmpty()) {
            finish()
            return
        }
        // The network call runs off the main thread, in a scope not tied to this activity's
        // lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            val result = ApiClient.oauthLogin("wechat", code)
            // A null result is treated as a failed login: nothing is saved, but the activity still
            // closes.
            if (result != null) {
                SettingsManager.saveAuth(result.token, result.user.userId, result.user.displayName, result.user.userNo)
                SettingsManager.authProvider = "微信"
            }
            runOnUiThread { finish() }
        }
    }
}
