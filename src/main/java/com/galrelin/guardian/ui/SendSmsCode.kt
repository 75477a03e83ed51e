/*
 * Requests an SMS code for the entered phone and clears codeSending whatever the result. It then
 * puts a sent notice, the returned error, or a generic failure text into bindMsg.
 */
package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.guardian.network.ApiClient

internal suspend fun sendSmsCode(phoneInput: MutableState<String>, codeSending: MutableState<Boolean>, bindMsg: MutableState<String>) {
    val result = ApiClient.sendSmsCode(phoneInput.value)
    codeSending.value = false
    bindMsg.value = if (result.ok) "验证码已发送" else (result.error ?: "发送失败")
}
