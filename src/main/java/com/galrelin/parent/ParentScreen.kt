package com.galrelin.parent

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.parent.network.ParentApiClient
import kotlinx.coroutines.launch

private const val LOST_THRESHOLD_MS = 15L * 60 * 1000

// ═══════════════════════════════════════════════════════════════
// 设备首页
// ═══════════════════════════════════════════════════════════════

@Composable
fun DevicesTab(snackbarHostState: SnackbarHostState) {
    var devices by remember { mutableStateOf<List<ParentApiClient.DeviceInfo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var lastLostIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    /** 刷新设备列表并检测新失联设备 */
    suspend fun refresh() {
        try {
            val list = ParentApiClient.listDevices(context)
            // A null result keeps the previous devices and lost set.
            if (list != null) {
                // A device alerts only if it is "lost", has a last_seen_ms under five whole
                // minutes old, and was not lost at the previous refresh. Integer division
                // truncates, so 299_999 ms gives 4 and alerts while 300_000 ms gives 5 and does
                // not. A null last_seen_ms never alerts.
                val newAlerts = list.filter { d ->
                    d.status == "lost" && d.last_seen_ms?.let {
                        (System.currentTimeMillis() - it) / 60_000 < 5 && !lastLostIds.contains(d.device_id)
                    } ?: false
                }
                if (newAlerts.isNotEmpty()) {
                    val names: String = newAlerts.joinToString("、") { d -> d.device_name }
                    // Runs in its own coroutine because showSnackbar suspends until the snackbar
                    // is dismissed, which would otherwise stall the refresh.
                    scope.launch {
                        snackbarHostState.showSnackbar("⚠ 预警！$names 刚刚进入失联状态")
                    }
                }
                // Replaced with the current lost set each time, so a device that recovers and is
                // lost again alerts again. The set starts empty, so the first load alerts for any
                // recently lost device.
                lastLostIds = list.filter { it.status == "lost" }.map { it.device_id }.toSet()
                devices = list
            }
        } catch (e: Exception) {
            Log.e("ParentScreen", "device refresh error: ${e.message}")
        }
        // Cleared even after an error or null result, so an empty list shows the empty state
        // instead of a spinner.
        loading = false
    }

    // Load devices on mount + 30s periodic refresh for status updates
    LaunchedEffect(Unit) {
        refresh()
        // Stops only when this tab leaves composition and the effect is cancelled.
        while (true) {
            kotlinx.coroutines.delay(30_000)
            refresh()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title
        Text("守护设备", fontSize = 28.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("共 ${devices.size} 台 · 离线超过 15 分钟判定失联", fontSize = 14.sp, color = AppColors.textSecondary)
        Spacer(Modifier.height(16.dp))

        if (loading && devices.isEmpty()) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (devices.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("📭", fontSize = 64.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("还没有绑定设备", fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(8.dp))
                    Text("点击下方「绑定」页添加", fontSize = 14.sp, color = AppColors.textHint)
                }
            }
        } else {
            // Device cards
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                devices.forEach { info ->
                    DeviceCard(info, onClick = { openDialer(context) })
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
