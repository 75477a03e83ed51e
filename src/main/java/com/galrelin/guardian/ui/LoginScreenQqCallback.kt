/*
 * Wraps a three-argument QQ login result into one resume of a suspended coroutine, passing it
 * either a JSON string or null.
 */
package com.galrelin.guardian.ui

import android.util.Log
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** QQ登录回调：成功=含openid与access_token的JSON，失败=null */
class LoginScreenQqCallback(private val cont: Continuation<String?>) : Function3<String?, String?, String?, Unit> {
    /**
     * Each call resumes cont once; the error text is only logged and never reaches the caller.
     */
    override fun invoke(openId: String?, accessToken: String?, error: String?) {
        // Logs whether openId and token are present rather than their values.
        Log.d("LoginScreen", "qq login cb openid=${openId!=null} token=${accessToken!=null} err=$error")
        // Both values must be non-null, so an openId with a null token still resumes with null.
        if (openId != null && accessToken != null) {
            cont.resume(JSONObject().apply {
                put("openid", openId)
                put("access_token", accessToken)
            }.toString())
        } else {
            cont.resume(null)
        }
    }
}
