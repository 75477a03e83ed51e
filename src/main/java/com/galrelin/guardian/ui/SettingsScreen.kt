/*
 * Builds the settings screen in Compose, where each control writes straight through to
 * SettingsManager and then reloads or mirrors the stored value in local Compose state, so the UI
 * follows what was saved. The prompt-mode radio rows and the whitelist editor sit in
 * SettingsScreen. UsageLimitCard edits the daily usage limit and routes every change through
 * saveLimit. TeenInstallBlockCard appears only for the TEEN role and works with
 * DevicePolicyController and the system device-admin dialog. After that dialog returns, or when
 * the screen resumes, it reads the admin and install-block status again.
 */
package com.galrelin.guardian.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.admin.DevicePolicyController
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.guardian.usage.UsageStatsHelper

@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    // Each piece of state is seeded from SettingsManager once, when it first enters composition,
    // and is not re-read on recomposition. Every handler below must therefore update both the
    // stored value and this local copy.
    var promptMode by remember { mutableStateOf(SettingsManager.promptMode) }
    var whitelist by remember { mutableStateOf(SettingsManager.whitelist()) }
    var input by remember { mutableStateOf("") }

    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {
        Text("设置", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        Text("提示模式", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                // Each handler sets the local mode, which moves the radio selection, and then
                // persists the same string. Selection is an exact string match, so a stored mode
                // other than "standard" or "strict" leaves neither row selected.
                ModeRadioRow(
                    "标准模式", "只对中危/高危提示，日常零打扰（推荐）",
                    promptMode == "standard"
                ) { promptMode = "standard"; SettingsManager.promptMode = promptMode }
                ModeRadioRow(
                    "严格模式", "任何新装 APP 都提示",
                    promptMode == "strict"
                ) { promptMode = "strict"; SettingsManager.promptMode = promptMode }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("可信 APP 白名单（永不预警）", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入包名") },
                shape = RoundedCornerShape(12.dp), singleLine = true
            )
            // Input that is blank after trimming is ignored. For example, "  com.a  " is stored as
            // "com.a". The list is then reloaded from SettingsManager instead of being appended
            // locally, so the display shows whatever the store kept.
            TextButton(onClick = {
                if (input.trim().isNotEmpty()) {
                    SettingsManager.addToWhitelist(input.trim())
                    whitelist = SettingsManager.whitelist()
                    input = ""
                }
            }) { Text("添加") }
        }
        Spacer(Modifier.height(8.dp))
        if (whitelist.isEmpty()) {
            Text("暂无白名单", color = AppColors.textHint)
        } else {
            whitelist.forEach { pkg ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            SettingsManager.removeFromWhitelist(pkg)
                            whitelist = SettingsManager.whitelist()
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(pkg, modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        SettingsManager.removeFromWhitelist(pkg)
                        whitelist = SettingsManager.whitelist()
                    }) { Text("移除") }
                }
                HorizontalDivider(color = AppColors.outline)
            }
        }

        Spacer(Modifier.height(20.dp))
        UsageLimitCard()

        // The role is read directly on each recomposition and is not held in remembered state.
        if (SettingsManager.role == "TEEN") {
            Spacer(Modifier.height(20.dp))
            TeenInstallBlockCard()
        }
    }
}

/**
 * Treats a stored limit of 0 or below as disabled. It shows today's usage in whole minutes next to
 * the current limit text.
 */
@Composable
private fun UsageLimitCard() {
    val context = LocalContext.current
    var enabled by remember { mutableStateOf(SettingsManager.usageLimitMinutes > 0) }
    // When the stored limit is 0, the field starts at "120". Turning the switch on then saves 120.
    var limitText by remember {
        mutableStateOf(
            if (SettingsManager.usageLimitMinutes > 0) SettingsManager.usageLimitMinutes.toString()
            else "120"
        )
    }
    var todayUsedMin by remember { mutableStateOf(0L) }
    // Runs once when the card enters composition. Integer division rounds down, so 7,259,000 ms
    // gives 120 minutes. The value is not refreshed while the card stays on screen.
    LaunchedEffect(Unit) {
        todayUsedMin = UsageStatsHelper.todayTotalMillis(context) / 60_000L
    }

    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("使用时长预警", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "当日使用手机达到预警值时提醒",
                        fontSize = 12.sp, color = AppColors.textSecondary
                    )
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { on ->
                        enabled = on
                        saveLimit(if (on) limitText.toIntOrNull() ?: 120 else 0)
                    }
                )
            }

            if (enabled) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = limitText,
                    onValueChange = { v ->
                        val digits = v.filter { it.isDigit() }.take(3)
                        limitText = digits
                        saveLimit(digits.toIntOrNull()?.coerceIn(1, 999) ?: 0)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("预警值（分钟）") },
                    singleLine = true
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Each preset button updates both the field text and the stored limit.
                    listOf(60, 120, 180, 240).forEach { min ->
                        TextButton(onClick = {
                            limitText = min.toString()
                            saveLimit(min)
                        }) { Text("${min}分", fontSize = 11.sp) }
                    }
                }
                // An empty or unparsable field falls back to Int.MAX_VALUE, so the "reached"
                // suffix and the danger colour never appear. For example, 130 used against "120"
                // shows both.
                Text(
                    "今日已使用：${todayUsedMin} 分钟" +
                        if (todayUsedMin >= (limitText.toIntOrNull() ?: Int.MAX_VALUE))
                            "（已达预警值）" else "",
                    fontSize = 12.sp,
                    color = if (todayUsedMin >= (limitText.toIntOrNull() ?: Int.MAX_VALUE))
                        AppColors.danger else AppColors.textSecondary
                )
            }
        }
    }
}

/**
 * Every limit change in this card, from the switch, the field or a preset, passes through here, so
 * each change also clears the stored alert date.
 */
internal fun saveLimit(minutes: Int) {
    SettingsManager.usageLimitMinutes = minutes
    // 清空今日已提醒标记
    SettingsManager.usageAlertDate = ""
}

/**
 * The row and the radio button share one onClick, so tapping either one selects the mode.
 */
@Composable
private fun ModeRadioRow(title: String, desc: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(title, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            Text(desc, style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
        }
    }
}

@Composable
private fun TeenInstallBlockCard() {
    val context = LocalContext.current
    // Both flags are seeded from DevicePolicyController at first composition. The launcher
    // callback, the switch and the ON_RESUME observer update them later.
    var adminActive by remember { mutableStateOf(DevicePolicyController.isAdminActive(context)) }
    var isBlocked by remember { mutableStateOf(DevicePolicyController.isInstallBlocked(context)) }

    // 监听生命周期：从设置页返回时自动刷新激活状态
    val owner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner registers a new observer. The
    // block's last expression must be the DisposableEffectResult that Compose runs on dispose or
    // when the key changes.
    androidx.compose.runtime.DisposableEffect(owner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                adminActive = DevicePolicyController.isAdminActive(context)
                isBlocked = DevicePolicyController.isInstallBlocked(context)
            }
        }
        owner.lifecycle.addObserver(observer)
        SettingsScreenInstallBlockDisposable(owner, observer)
    }

    // 设备管理员激活弹窗回调：激活后应用安装限制
    val adminLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Runs whatever result the admin dialog returns, so the admin status is checked again
        // here. The block is applied only if admin is active and installBlockEnabled is still set
        // by the switch. Otherwise the flag is cleared, so a cancelled dialog does not leave a
        // pending request stored.
        adminActive = DevicePolicyController.isAdminActive(context)
        if (adminActive && SettingsManager.installBlockEnabled) {
            DevicePolicyController.applyInstallBlock(context, true)
            isBlocked = true
        } else {
            SettingsManager.installBlockEnabled = false
            isBlocked = false
        }
    }

    Text("青少年防护", fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("禁止自行安装应用", fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge)
                    Text(
                        when {
                            isBlocked  -> "已开启：孩子无法自行安装任何新 APP"
                            else       -> "关闭：孩子可自由安装应用"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isBlocked) AppColors.primary else AppColors.textSecondary
                    )
                }
                Switch(
                    checked = isBlocked,
                    onCheckedChange = { on ->
                        if (on) {
                            // The flag is stored before the dialog is launched. The launcher
                            // callback reads it to decide whether to apply the block once admin is
                            // granted.
                            SettingsManager.installBlockEnabled = true
                            if (!DevicePolicyController.isAdminActive(context)) {
                                // 弹出系统对话框请求设备管理员权限
                                val intent = Intent(
                                    android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN
                                ).putExtra(
                                    android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                    DevicePolicyController.adminComponent(context)
                                ).putExtra(
                                    android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                    "开启青少年防护后，孩子将无法自行安装应用，由家长统一管理。"
                                )
                                // isBlocked is not set here. The switch stays off until the
                                // launcher callback confirms admin and applies the block.
                                adminLauncher.launch(intent)
                            } else {
                                DevicePolicyController.applyInstallBlock(context, true)
                                isBlocked = true
                            }
                        } else {
                            // Turning the switch off lifts the block, clears the stored flag and
                            // updates the local state, in that order.
                            DevicePolicyController.applyInstallBlock(context, false)
                            SettingsManager.installBlockEnabled = false
                            isBlocked = false
                        }
                    }
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "开启后，孩子无法自行安装任何 APP（含浏览器、微信下载的 apk）。如需安装，需在本机关闭此开关，或家长端远程操作。设备管理员激活后，本应用无法被静默卸载，进一步保障守护不失效。",
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.textHint
            )
            // The button shows only when admin is active and the block is off. It clears the flag
            // and opens the system security settings, where admin can be removed. The ON_RESUME
            // observer picks up the new status on return.
            if (adminActive && !isBlocked) {
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = {
                    SettingsManager.installBlockEnabled = false
                    // 跳转系统安全设置
                    context.startActivity(
                        Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)
                    )
                }) { Text("移除设备管理员") }
            }
        }
    }
}
