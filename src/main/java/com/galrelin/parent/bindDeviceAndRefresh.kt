/*
 * Binds a device with the entered code and reports the result; success also reloads the device
 * list and clears the code.
 */
package com.galrelin.parent

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

internal suspend fun bindDeviceAndRefresh(
    snackbarHostState: SnackbarHostState,
    code: MutableState<String>,
    binding: MutableState<Boolean>,
    boundDevices: MutableState<List<ParentApiClient.DeviceInfo>>,
) {
    val result = ParentApiClient.bindDevice(code.value)
    binding.value = false
    if (result != null) {
        // showSnackbar suspends until dismissed, so the list reload and code reset run only
        // afterwards.
        snackbarHostState.showSnackbar("绑定成功：设备 ${result.deviceId.takeLast(4)}")
        ParentApiClient.getDevices()?.let { boundDevices.value = it }
        code.value = ""
    } else {
        snackbarHostState.showSnackbar("绑定失败：绑定码无效或已被绑定")
    }
}
