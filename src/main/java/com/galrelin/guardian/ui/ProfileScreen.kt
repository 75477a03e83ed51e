package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.parent.modeLabel
import kotlinx.coroutines.launch

/** 我的: the account, phone binding, role switching (PARENT behind the parent PIN), log out. */
@Composable
fun ProfileScreen(onAccountChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val displayName = remember { mutableStateOf(SettingsManager.authDisplayName) }
    val boundPhone = remember { mutableStateOf(SettingsManager.authPhone) }
    val phoneInput = remember { mutableStateOf("") }
    val codeInput = remember { mutableStateOf("") }
    val codeSending = remember { mutableStateOf(false) }
    val binding = remember { mutableStateOf(false) }
    val bindMsg = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(SettingsManager.role) }
    val showRolePicker = remember { mutableStateOf(false) }
    val showPinSetup = remember { mutableStateOf(false) }
    val showPinVerify = remember { mutableStateOf(false) }
    val pendingTarget = remember { mutableStateOf("") }

    fun switchRole(target: String) {
        SettingsManager.role = target
        role.value = target
        onAccountChanged()
    }

    LaunchedEffect(pendingTarget.value) {
        if (pendingTarget.value.isNotEmpty()) {
            switchRole(pendingTarget.value)
            pendingTarget.value = ""
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("我的", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(displayName.value.ifBlank { "未命名用户" }, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text("用户号：${SettingsManager.authUserNo}", color = AppColors.textSecondary, fontSize = 13.sp)
                Text("手机号：${boundPhone.value.ifBlank { "未绑定" }}", color = AppColors.textSecondary, fontSize = 13.sp)
                if (SettingsManager.authProvider.isNotBlank()) {
                    Text("登录方式：${SettingsManager.authProvider}", color = AppColors.textSecondary, fontSize = 13.sp)
                }
            }
        }

        if (boundPhone.value.isBlank()) {
            Spacer(Modifier.height(16.dp))
            Text("手机号绑定", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = phoneInput.value,
                onValueChange = { phoneInput.value = it.filter(Char::isDigit).take(11) },
                label = { Text("手机号") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = codeInput.value,
                    onValueChange = { codeInput.value = it.filter(Char::isDigit).take(6) },
                    label = { Text("验证码") }, singleLine = true, modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = {
                        codeSending.value = true
                        scope.launch { sendSmsCode(phoneInput, codeSending, bindMsg) }
                    },
                    enabled = phoneInput.value.length == 11 && !codeSending.value,
                ) { GetCodeButtonText(codeSending) }
            }
            Button(
                onClick = {
                    binding.value = true
                    scope.launch { bindPhone(phoneInput, codeInput, binding, boundPhone, displayName, bindMsg) }
                },
                enabled = codeInput.value.isNotEmpty() && !binding.value,
                modifier = Modifier.fillMaxWidth(),
            ) { BindButtonText(binding) }
        }
        if (bindMsg.value.isNotEmpty()) Text(bindMsg.value, color = AppColors.textSecondary, fontSize = 13.sp)

        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("当前角色：${modeLabel(role.value)}", modifier = Modifier.weight(1f))
            TextButton(onClick = { showRolePicker.value = !showRolePicker.value }) { Text("切换角色") }
        }
        if (showRolePicker.value) ProfileRoleOptions(showRolePicker, showPinSetup, showPinVerify, pendingTarget, role)
        if (showPinSetup.value || showPinVerify.value) {
            val setup = showPinSetup.value
            PinEntry(
                title = if (setup) "设置监护口令" else "输入监护口令",
                onConfirm = { pin ->
                    when {
                        setup && pin.length >= 4 -> SettingsManager.parentPin = pin
                        setup || pin != SettingsManager.parentPin -> return@PinEntry false
                    }
                    showPinSetup.value = false
                    showPinVerify.value = false
                    switchRole(SettingsManager.ROLE_PARENT)
                    true
                },
                onDismiss = { showPinSetup.value = false; showPinVerify.value = false },
            )
        }

        if (role.value == SettingsManager.ROLE_PARENT) {
            SuperListsCard()
        }

        Spacer(Modifier.height(24.dp))
        OutlinedButton(
            onClick = { SettingsManager.clearAuth(); onAccountChanged() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("退出登录", color = AppColors.danger) }
    }
}

/** Returns from onConfirm whether the PIN was accepted; a refused one shows a message. */
@Composable
private fun PinEntry(title: String, onConfirm: (String) -> Boolean, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var refused by remember { mutableStateOf(false) }
    Text(title, fontWeight = FontWeight.SemiBold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = pin, onValueChange = { pin = it.filter(Char::isDigit).take(6) },
            label = { Text("4-6 位数字") }, singleLine = true, modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { refused = !onConfirm(pin) }) { Text("确定") }
        TextButton(onClick = onDismiss) { Text("取消") }
    }
    if (refused) Text("口令错误", color = AppColors.danger, fontSize = 13.sp)
}

/** The parent's super whitelist and blacklist, applied to all their devices. */
@Composable
private fun SuperListsCard() {
    val scope = rememberCoroutineScope()
    val superWhitelist = remember { mutableStateOf<List<String>>(emptyList()) }
    val superBlacklist = remember { mutableStateOf<List<String>>(emptyList()) }
    LaunchedEffect(Unit) {
        loadSuperWhitelist(superWhitelist)
        loadSuperBlacklist(superBlacklist)
    }
    SuperListEditor("超级白名单（所有设备不预警）", superWhitelist.value) { next ->
        scope.launch { saveSuperWhitelist(next, superWhitelist) }
    }
    SuperListEditor("超级黑名单（所有设备高危预警）", superBlacklist.value) { next ->
        scope.launch { saveSuperBlacklist(next, superBlacklist) }
    }
}

@Composable
private fun SuperListEditor(title: String, items: List<String>, onSave: (List<String>) -> Unit) {
    var input by remember { mutableStateOf("") }
    Spacer(Modifier.height(16.dp))
    Text(title, fontWeight = FontWeight.SemiBold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = input, onValueChange = { input = it.trim() },
            label = { Text("包名") }, singleLine = true, modifier = Modifier.weight(1f),
        )
        TextButton(onClick = {
            if (input.isNotBlank()) onSave((items + input).distinct())
            input = ""
        }) { Text("添加") }
    }
    items.forEach { pkg ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(pkg, modifier = Modifier.weight(1f), fontSize = 13.sp)
            TextButton(onClick = { onSave(items - pkg) }) { Text("移除") }
        }
    }
}
