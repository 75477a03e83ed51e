/*
 * Shows one device's details to a parent: its name, ID suffix, online state and mode, last
 * location and heartbeat, a remote settings card, and its alert events. A LaunchedEffect fetches
 * the events and then the settings from ParentApiClient, in that order, and stores them in
 * remembered state, which recomposes the screen. The loading flag stays true until both calls have
 * returned. Leaving the screen is left to the caller through onBack.
 */
package com.galrelin.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.parent.network.ParentApiClient

@Composable
fun DeviceDetailScreen(device: ParentApiClient.DeviceInfo, onBack: () -> Unit) {
    var events by remember { mutableStateOf<List<ParentApiClient.AlertEvent>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var settings by remember { mutableStateOf<ParentApiClient.DeviceSettings?>(null) }

    // Keyed by deviceId, so showing a different device restarts the fetch, while a recomposition
    // with the same ID does not.
    LaunchedEffect(device.deviceId) {
        events = ParentApiClient.getDeviceEvents(device.deviceId)
        settings = ParentApiClient.getDeviceSettings(device.deviceId)
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        TextButton(onClick = onBack) { Text("← 返回") }
        // A blank name falls back to the last four characters of the ID. For example, ID
        // "abc12345" shows "设备 2345", and an ID shorter than four characters is shown whole.
        Text(
            device.name.ifBlank { "设备 ${device.deviceId.takeLast(4)}" },
            fontSize = 24.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            "设备 ${device.deviceId.takeLast(4)} · ${if (device.online) "在线" else "离线"} · ${modeLabel(device.mode)}",
            color = AppColors.textSecondary, fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))

        Card(
            shape = RoundedCornerShape(14.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        ) {
            Column(Modifier.padding(14.dp)) {
                Text("位置信息", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // Coordinates show only when both are present, so a single missing value counts as
                // unreported. %.5f pads or rounds to five decimals, so 31.2304 becomes 31.23040.
                if (device.lastLat != null && device.lastLng != null) {
                    Text(
                        "📍 %.5f, %.5f".format(device.lastLat, device.lastLng),
                        fontSize = 15.sp,
                    )
                    Text(
                        "上报时间：${device.lastLocationAt?.let { dateTimeText(it) } ?: "未知"}",
                        color = AppColors.textSecondary, fontSize = 12.sp,
                    )
                } else {
                    Text("位置未上报（定位可能已关闭）", color = AppColors.danger, fontSize = 13.sp)
                }
                // The !! depends on the isNullOrBlank check just above, because the property is
                // read again rather than smart-cast.
                if (!device.lastSeenAt.isNullOrBlank()) {
                    Text(
                        "最后心跳：${dateTimeText(device.lastSeenAt!!)}",
                        color = AppColors.textHint, fontSize = 12.sp,
                    )
                }
            }
        }

        // The settings card below appears only once settings are non-null. Its callback swaps in
        // the updated settings, so the card recomposes without a refetch.
        Spacer(Modifier.height(16.dp))
        // 远程设置
        settings?.let { s ->
            RemoteSettingsCard(device, s) { settings = it }
        }
        Spacer(Modifier.height(16.dp))
        // The count reads 0 until the events arrive.
        Text("预警事件（${events.size}）", color = AppColors.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        if (loading) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            Spacer(Modifier.height(8.dp))
        }
        // Checking !loading keeps the empty message from flashing while the fetch is still
        // running.
        if (!loading && events.isEmpty()) {
            Text("暂无预警事件", color = AppColors.textHint, fontSize = 14.sp)
        }
        // Cards are drawn in the reverse of the order getDeviceEvents returned. asReversed gives a
        // reversed view rather than a copy.
        events.asReversed().forEach { EventCard(it) }
    }
}
