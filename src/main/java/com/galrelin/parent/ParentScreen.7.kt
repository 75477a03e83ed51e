package com.galrelin.parent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

// Remote settings card: the reminder level, the notification and popup switches,
// and the whitelist and blacklist editors.
@Composable
private fun RemoteSettingsCard(
    info: ParentApiClient.DeviceInfo,
    settings: ParentApiClient.DeviceSettings,
    onChanged: (ParentApiClient.DeviceSettings) -> Unit,
) {
    // Tied to this card's composition, so a request still running when the card leaves the screen
    // is cancelled and its result never reaches onChanged.
    val scope = rememberCoroutineScope()
    var wlInput by remember { mutableStateOf("") }
    var blInput by remember { mutableStateOf("") }

    fun save(s: ParentApiClient.DeviceSettings) {
        scope.launch {
            // The card only reflects a change through onChanged with the returned settings; a null
            // result leaves the old settings, so a switch or level snaps back to its previous
            // value.
            ParentApiClient.updateSettings(info.token, s)?.let { onChanged(it) }
        }
    }

    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("提醒与名单设置", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text("提醒等级", color = AppColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row {
                // Values compared against notifyLevel; a level string outside these three leaves
                // no button bold. Pressing the current level still sends a save.
                listOf("LOW" to "低", "MEDIUM" to "中", "HIGH" to "高").forEach { (v, label) ->
                    val selected = settings.notifyLevel == v
                    OutlinedButton(
                        onClick = { save(settings.copy(notifyLevel = v)) },
                        modifier = Modifier.padding(end = 6.dp),
                        shape = RoundedCornerShape(10.dp),
                    ) { Text(label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }
                }
            }
            // 等级定位说明
            Spacer(Modifier.height(4.dp))
            Text("等级定位：", color = AppColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text("· 低：所有预警都提醒（安装/使用/定位/时长等）", color = AppColors.textHint, fontSize = 11.sp)
            Text("· 中：中危及以上才提醒（长时间使用、支付跳转等）", color = AppColors.textHint, fontSize = 11.sp)
            Text("· 高：仅高危提醒（失联、SOS、离开安全区域等）", color = AppColors.textHint, fontSize = 11.sp)
            Text("低于所选等级的预警不弹窗/不通知（事件仍会上报可查）", color = AppColors.textHint, fontSize = 11.sp)

            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("消息通知", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Switch(checked = settings.notifyMessage, onCheckedChange = { save(settings.copy(notifyMessage = it)) })
                Spacer(Modifier.width(16.dp))
                Text("弹窗提醒", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Switch(checked = settings.notifyPopup, onCheckedChange = { save(settings.copy(notifyPopup = it)) })
            }

            Spacer(Modifier.height(8.dp))
            Text("应用白名单（不预警）", color = AppColors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Trimmed on every keystroke, so leading and trailing spaces never reach the list,
                // and a non-blank value is never empty.
                OutlinedTextField(
                    value = wlInput, onValueChange = { wlInput = it.trim() },
                    modifier = Modifier.weight(1f), label = { Text("包名") }, singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (wlInput.isNotBlank()) {
                            // distinct() makes a repeat add a no-op on content, e.g. [a, b] + a
                            // gives [a, b], so each package appears at most once.
                            save(settings.copy(whitelist = (settings.whitelist + wlInput).distinct()))
                            // Cleared as soon as the request is launched, not when it succeeds, so
                            // a failed save loses the typed name.
                            wlInput = ""
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("添加") }
            }
            settings.whitelist.forEach { pkg ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(pkg, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    // List minus removes the first match only; adds go through distinct(), so that
                    // is the only entry.
                    TextButton(onClick = { save(settings.copy(whitelist = settings.whitelist - pkg)) }) { Text("移除") }
                }
            }
            if (settings.whitelist.isEmpty()) {
                Text("暂无白名单应用", color = AppColors.textHint, fontSize = 11.sp)
            }

            Spacer(Modifier.height(10.dp))
            Text("应用黑名单（重点预警）", color = AppColors.textSecondary, fontSize = 13.sp)
            Text("名单内应用一旦被安装或使用，立即高危预警", color = AppColors.textHint, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = blInput, onValueChange = { blInput = it.trim() },
                    modifier = Modifier.weight(1f), label = { Text("包名") }, singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (blInput.isNotBlank()) {
                            // Same de-duplication as the whitelist: adding a listed package keeps
                            // the list unchanged.
                            save(settings.copy(blacklist = (settings.blacklist + blInput).distinct()))
                            // Cleared before the save result is known, as with the whitelist
                            // input.
                            blInput = ""
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("添加") }
            }
            settings.blacklist.forEach { pkg ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(pkg, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    TextButton(onClick = { save(settings.copy(blacklist = settings.blacklist - pkg)) }) { Text("移除") }
                }
            }
            if (settings.blacklist.isEmpty()) {
                Text("暂无黑名单应用", color = AppColors.textHint, fontSize = 11.sp)
            }
        }
    }
}
