package com.galrelin.parent

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

internal suspend fun renameDeviceAndRefresh(
    target: ParentApiClient.DeviceInfo,
    newName: String,
    snackbarHostState: SnackbarHostState,
    boundDevices: MutableState<List<ParentApiClient.DeviceInfo>>,
) {
    val success = ParentApiClient.renameDevice(target.deviceId, newName)
    // Reload the device list only when the server accepted the new name, before showSnackbar
    // suspends until dismissed.
    if (success) {
        ParentApiClient.getDevices()?.let { boundDevices.value = it }
    }
    snackbarHostState.showSnackbar(
        if (success) "已重命名为「$newName」" else "重命名失败，请重试"
    )
}
