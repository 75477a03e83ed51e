package com.galrelin.parent

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.parent.network.ParentApiClient
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Device list refresh ──

private suspend fun refreshDevices(
    context: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    devices: MutableState<List<ParentApiClient.DeviceInfo>>,
    lostIds: MutableState<Set<String>>,
    snackbarHostState: SnackbarHostState
) {
    loading.value = true
    val list = ParentApiClient.getDevices()
    devices.value = list
    loading.value = false

    // Lost status depends on the current clock, so a device whose lastSeenAt hasn't changed can
    // turn lost on a later refresh.
    val lostNow = list.filter { it.isLost() }.map { it.deviceId }.toSet()
    // Alert only for devices that became lost since the previous refresh
    for (id in lostNow - lostIds.value) {
        val dev = list.firstOrNull { it.deviceId == id } ?: continue
        vibrate(context)
        // showSnackbar suspends until dismissed, so launching it keeps this loop from waiting.
        // SnackbarHostState shows the queued messages one at a time.
        scope.launch {
            snackbarHostState.showSnackbar(
                "❌ 设备 ${dev.deviceId.takeLast(4)} 已离线超过 15 分钟——可能被卸载/关机/被控制！"
            )
        }
    }
    // The set is replaced rather than merged, so a device that comes back and later goes quiet
    // again triggers a fresh alert.
    lostIds.value = lostNow
}

private fun openDialer(context: Context) {
    try {
        // NEW_TASK lets this start from a non-Activity context. Failures, such as no dialer being
        // installed, are ignored.
        context.startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
}

// A device counts as lost when it was last seen more than 15 minutes ago
private fun ParentApiClient.DeviceInfo.isLost(): Boolean {
    val ts = lastSeenAt ?: return false
    try {
        // This needs a timestamp that carries an offset. Anything unparseable falls through to
        // "not lost", as does a null lastSeenAt.
        val lastSeenMs = OffsetDateTime.parse(ts).toInstant().toEpochMilli()
        // The threshold is 900,000 ms, and the comparison is strict, so exactly 15 minutes is not
        // yet lost.
        if (System.currentTimeMillis() - lastSeenMs > 15 * 60 * 1000L) {
            return true
        }
    } catch (_: Exception) {}
    return false
}

// ── Vibration ──

private fun vibrate(context: Context) {
    try {
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            else @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        if (v.hasVibrator()) {
            v.vibrate(VibrationEffect.createOneShot(1200, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    } catch (_: Exception) {}
}

// ── Device card ──

@Composable
fun DeviceCard(
    device: ParentApiClient.DeviceInfo,
    onClick: () -> Unit = {}
) {
    val isLost = device.isLost()

    // Lost is checked first, so a device still flagged online but with a stale lastSeenAt shows as
    // lost.
    val dot = when {
        isLost -> AppColors.danger
        device.online -> AppColors.success
        device.lastSeenAt != null -> AppColors.textHint
        else -> AppColors.textSecondary
    }

    val statusText = when {
        isLost -> "❌ 失联（离线超过 15 分钟）"
        device.online -> "● 在线"
        else -> "○ 离线"
    }

    // Any mode other than "TEEN", including null, gets the elder label.
    val modeText = if (device.mode == "TEEN") "青少年防诱导" else "长辈防诈"

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = if (isLost) CardDefaults.cardColors(containerColor = AppColors.dangerSoft)
                  else CardDefaults.cardColors(containerColor = AppColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(16.dp)
        ) {
            Text(text = statusText, color = dot, fontWeight = FontWeight.Bold)
            Text(text = modeText, color = AppColors.textSecondary)
            device.lastSeenAt?.let { Text(text = it, color = AppColors.textHint) }
        }
    }
}
