/*
 * Submits the entered phone number and code with the stored auth token, then clears the busy flag.
 * On success it writes the bound phone and user details into both SettingsManager and the UI
 * state; otherwise it only sets an error message.
 */
package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.guardian.network.ApiClient
import com.galrelin.guardian.settings.SettingsManager

internal suspend fun bindPhone(
    phoneInput: MutableState<String>,
    codeInput: MutableState<String>,
    binding: MutableState<Boolean>,
    boundPhone: MutableState<String>,
    displayName: MutableState<String>,
    bindMsg: MutableState<String>
) {
    val result = ApiClient.bindPhone(SettingsManager.authToken, phoneInput.value, codeInput.value)
    // Cleared before the outcome check, so the flag drops on success and on failure alike.
    binding.value = false
    // Success needs both ok and a non-null user, so an ok result with a null user still takes the
    // failure branch.
    if (result.ok && result.user != null) {
        boundPhone.value = phoneInput.value
        SettingsManager.authPhone       = phoneInput.value
        SettingsManager.authUserId      = result.userId
        SettingsManager.authDisplayName = result.user.displayName
        SettingsManager.authUserNo      = result.user.userNo
        displayName.value               = result.user.displayName
        bindMsg.value = if (result.merged) "✅ 已绑定，账号已自动合并为唯一账号" else "✅ 绑定成功"
    } else {
        // A failure with no error text falls back to a hint about checking the code.
        bindMsg.value = "绑定失败：${result.error ?: "请检查验证码"}"
    }
}
