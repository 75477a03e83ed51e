package com.galrelin.parent

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galrelin.parent.network.ParentApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCode(state: MutableState<String>) = state.value

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDevices(state: MutableState<List<ParentApiClient.DeviceInfo>>) = state.value

private fun readSelectedDevice(state: MutableState<ParentApiClient.DeviceInfo?>) = state.value

private fun readRenameTarget(state: MutableState<ParentApiClient.DeviceInfo?>) = state.value

private suspend fun submitPairCode(
    snackbar: SnackbarHostState,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    devices: MutableState<List<ParentApiClient.DeviceInfo>>
) {
    val result = ParentApiClient.claimDevice(readCode(code))
    // On success the device is appended and the code cleared for the next entry.
    result.fold(
        onSuccess = { info ->
            devices.value = devices.value + info
            code.value = ""
            snackbar.showSnackbar("${info.name} paired!")
        },
        onFailure = { snackbar.showSnackbar("Pairing failed: ${it.message}") }
    )
    // showSnackbar suspends until the snackbar is dismissed, so busy stays true until the result
    // message has gone, not only until the network call ends.
    setBusy(busy, false)
}

private suspend fun renameDevice(
    device: ParentApiClient.DeviceInfo,
    name: String,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>
) {
    ParentApiClient.renameDevice(device.deviceId, name).fold(
        onSuccess = { snackbar.showSnackbar("Renamed to $name") },
        onFailure = { snackbar.showSnackbar("Rename failed: ${it.message}") }
    )
    setBusy(busy, false)
}

private fun onPairSubmit(
    scope: CoroutineScope,
    code: MutableState<String>,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    devices: MutableState<List<ParentApiClient.DeviceInfo>>,
) {
    // Pairing codes are exactly six characters long
    if (readCode(code).length != 6) {
        // Only the length is checked here; any six characters pass through to the server.
        scope.launch { snackbar.showSnackbar("Enter the 6-digit pairing code") }
        return
    }
    // Busy is set before launching so it is already true when this handler returns, before the
    // coroutine runs.
    setBusy(busy, true)
    scope.launch { submitPairCode(snackbar, code, busy, devices) }
}

private fun onRenameConfirm(
    scope: CoroutineScope,
    selected: MutableState<ParentApiClient.DeviceInfo?>,
    device: ParentApiClient.DeviceInfo,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    name: String
) {
    // Clearing the selection closes the dialog right away, before the rename result comes back.
    setSelectedDevice(selected, null)
    scope.launch { renameDevice(device, name, snackbar, busy) }
}

@Composable
private fun RenameDeviceDialog(
    initialName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The text is seeded once per dialog; a later change to initialName does not reset what the
    // user typed.
    val text = remember { mutableStateOf(initialName) }
    // Confirm ignores blank input and leaves the dialog open; otherwise it passes the trimmed
    // name, e.g. "  Tablet " becomes "Tablet".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename device") },
        text = {
            OutlinedTextField(
                value = readNameText(text),
                // Device names are limited to 20 characters
                onValueChange = { setNameText(text, it.take(20)) },
                label = { Text("Device name") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            TextButton(onClick = {
                if (readNameText(text).isNotBlank()) onConfirm(readNameText(text).trim())
            }) { Text("Confirm") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

private fun readNameText(state: MutableState<String>) = state.value
