/*
 * Shows the guard mode, the pairing code and the alert history. The code and the history live in
 * SettingsManager and AlertHistoryStore, which the monitoring service writes, so a LaunchedEffect
 * copies them into Compose state every two seconds. The effect is cancelled when the screen leaves
 * composition, for example on a tab switch, and restarts when the screen returns.
 */
package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.galrelin.guardian.history.AlertHistoryStore
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.shared.model.GuardMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 守护 tab: the mode, the pairing code for the parent, and the alert history (newest first). */
@Composable
fun HomeScreen() {
    // Seeded from the stores so the first frame already shows current values, before the first
    // poll.
    var pairingCode by remember { mutableStateOf(SettingsManager.pairingCode) }
    var history by remember { mutableStateOf(AlertHistoryStore.all()) }
    // The monitoring service fills both in the background.
    LaunchedEffect(Unit) {
        // Ends only when the effect is cancelled.
        while (true) {
            pairingCode = SettingsManager.pairingCode
            history = AlertHistoryStore.all()
            kotlinx.coroutines.delay(2_000)
        }
    }
    // Remembered so one formatter serves every row; month and day are unpadded, as in "3-7 09:05".
    val format = remember { SimpleDateFormat("M-d HH:mm", Locale.US) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("全家守卫", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // Read directly, not polled, so it updates only when this screen recomposes or re-enters.
        Text("当前模式：${GuardMode.valueOf(SettingsManager.guardMode).displayName}", color = AppColors.textSecondary)
        Spacer(Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.infoSoft),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("绑定码（在家长端「绑定」页输入）", color = AppColors.textSecondary, fontSize = 13.sp)
                // An empty code, before the first successful registration, shows a placeholder.
                Text(pairingCode.ifEmpty { "获取中…" }, fontSize = 32.sp, fontWeight = FontWeight.Bold, color = AppColors.primary)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("预警记录", fontWeight = FontWeight.SemiBold)
        // Shown above the list, which is then empty.
        if (history.isEmpty()) Text("暂无预警", color = AppColors.textHint)
        LazyColumn {
            items(history) { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    // Falls back to the package name when the label is blank.
                    Text(r.appName.ifBlank { r.packageName }, modifier = Modifier.weight(1f))
                    // HIGH uses the danger colour; any other level, such as MEDIUM or LOW, uses
                    // the warning colour.
                    Text(r.level, color = if (r.level == "HIGH") AppColors.danger else AppColors.warning)
                    Text("  " + format.format(Date(r.occurredAt)), color = AppColors.textHint, fontSize = 12.sp)
                }
                HorizontalDivider(color = AppColors.outline)
            }
        }
    }
}
