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
    // showSnackbar suspends until dismissed, so the list keeps the old name until then.
    snackbarHostState.showSnackbar(
        if (success) "已重命名为「$newName」" else "重命名失败，请重试"
    )
    // Reload the device list only when the server accepted the new name
    if (success) {
        boundDevices.value = ParentApiClient.getDevices()
    }
}
