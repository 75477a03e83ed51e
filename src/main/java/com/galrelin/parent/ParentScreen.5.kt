package com.galrelin.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.parent.network.ParentApiClient
import kotlinx.coroutines.launch

@Composable
fun BindTab(snackbarHostState: SnackbarHostState) {
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf(listOf<ParentApiClient.DeviceInfo>()) }
    val renameDialog = remember { mutableStateOf<ParentApiClient.DeviceInfo?>(null) }
    val detailDevice = remember { mutableStateOf<ParentApiClient.DeviceInfo?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the list loads once when this tab enters composition. It is not reloaded
    // when returning from the detail screen, because this effect sits above the early return and
    // stays composed.
    LaunchedEffect(Unit) {
        devices.value = ParentApiClient.getDevices()
    }

    // 详情页优先：有选中就显示详情，back 回列表
    detailDevice.value?.let { d ->
        DeviceDetailScreen(device = d, onBack = { detailDevice.value = null })
        // Returning here also skips the rename dialog below, so a pending rename target is not
        // shown while details are open.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "绑定设备",
            style = MaterialTheme.typography.headlineMedium,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "输入守护端显示的 6 位绑定码",
            color = AppColors.textSecondary,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("绑定码") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = {
                loading = true
                scope.launch {
                    val result = ParentApiClient.bindDevice(code.trim())
                    // Cleared before showing the snackbar because showSnackbar suspends until the
                    // snackbar is dismissed.
                    loading = false
                    val msg = if (result.success)
                        "绑定成功，${result.deviceId ?: ""}"
                    else
                        result.error ?: "绑定失败"
                    // The code below runs only after the snackbar goes away.
                    snackbarHostState.showSnackbar(msg)
                    if (result.success) {
                        code = ""
                        devices.value = ParentApiClient.getDevices()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            shape = RoundedCornerShape(12.dp),
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.width(20.dp).height(20.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("绑定")
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("已绑定设备", color = AppColors.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        if (devices.value.isEmpty()) {
            Text("暂无", color = AppColors.textHint, fontSize = 14.sp)
        } else {
            devices.value.forEach { d ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = AppColors.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        val modeDisplay = modeLabel(d.mode)
                        Text(
                            "🛡️ ${d.name.ifBlank { "设备 ${d.deviceId.takeLast(4)}" }}",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "设备 ${d.deviceId.takeLast(4)} · ${if (d.online) "在线" else "离线"} · $modeDisplay",
                            color = AppColors.textSecondary,
                            fontSize = 12.sp,
                        )
                        Row {
                            TextButton(
                                onClick = { renameDialog.value = d },
                            ) { Text("重命名") }
                            TextButton(
                                onClick = { detailDevice.value = d },
                            ) { Text("详情") }
                        }
                    }
                }
            }
        }
    }

    renameDialog.value?.let { target ->
        RenameDeviceDialog(
            currentName = target.name,
            onConfirm = { newName ->
                scope.launch {
                    val r = ParentApiClient.renameDevice(target.deviceId, newName)
                    snackbarHostState.showSnackbar(
                        if (r.success) "重命名成功" else (r.error ?: "重命名失败")
                    )
                    // The dialog stays open until the snackbar is dismissed. The list is then
                    // reloaded whether or not the rename succeeded.
                    renameDialog.value = null
                    // refresh list
                    devices.value = ParentApiClient.getDevices()
                }
            },
            onDismiss = { renameDialog.value = null }
        )
    }
}
