/*
 * Shows a dismissable dialog with a scrollable body, plus two plain text labels for the login
 * buttons.
 */
package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 用户协议 / 隐私政策弹窗：正文可滚动，「关闭」或点外部关闭。 */
@Composable
fun LegalDialog(title: String, body: String, onDismiss: () -> Unit) {
    // Tapping outside and the close button both call onDismiss, which has to hide the dialog,
    // since the dialog keeps no visibility state of its own.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Text(body, fontSize = 13.sp, modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()))
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

@Composable
fun WechatLoginLabel() {
    Text("微信登录")
}

@Composable
fun QqLoginLabel() {
    Text("QQ 登录")
}
