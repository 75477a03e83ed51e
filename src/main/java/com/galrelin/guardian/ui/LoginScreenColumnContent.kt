/*
 * Lays out a phone-number and verification-code login form inside a ColumnScope, using state
 * holders that the caller creates and passes in. Typing writes to phone and code. The send button
 * passes the scope, context and several holders to doSend, and the login button passes its holders
 * and onLoggedIn to doLogin. Whatever those calls write into sending, countdown, devCode and
 * loading is read back here on recomposition to enable buttons, swap labels and show hints. The
 * caller computes phoneValid, so the phone-format rule lives outside this function.
 */
package com.galrelin.guardian.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrelin.guardian.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

/**
 * Declared as a ColumnScope extension, so it can only be called from a column scope; the error
 * holder is forwarded to both actions but is not displayed here.
 */
@Composable
fun ColumnScope.LoginScreenColumnContent(
    phoneValid: Boolean,
    scope: CoroutineScope,
    onLoggedIn: () -> Unit,
    phone: MutableState<String>,
    context: Context,
    code: MutableState<String>,
    sending: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    error: MutableState<String?>,
    devCode: MutableState<String?>,
    countdown: MutableIntState,
    loading: MutableState<Boolean>
) {
    Column(Modifier.padding(18.dp)) {
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it.filter { c -> c.isDigit() }.take(11) },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "手机号输入框" },
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6) },
                    modifier = Modifier.weight(1f).semantics { contentDescription = "验证码输入框" },
                    label = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Spacer(Modifier.width(10.dp))
                Button(
                    onClick = {
                        doSend(scope, sending, agreed, error, context, phone, devCode, countdown)
                    },
                    enabled = phoneValid && countdown.intValue == 0 && !sending.value && agreed.value,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // The label follows the sending holder, so it changes only when doSend or
                    // other code updates that value.
                    Text(if (sending.value) "发送中…" else "获取验证码")
                }
            }
            if (countdown.intValue > 0) {
                Spacer(Modifier.height(6.dp))
                // The seconds shown are read straight from the holder on each recomposition, so
                // the text tracks whatever updates countdown.
                Text("${countdown.intValue}s 后可重新获取", color = AppColors.textHint, fontSize = 11.sp)
            }
            if (devCode.value != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "开发模式验证码：${devCode.value}",
                    color = AppColors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    doLogin(scope, loading, agreed, error, onLoggedIn, phone, code)
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = phoneValid && code.value.length >= 4 && !loading.value && agreed.value,
                shape = RoundedCornerShape(12.dp)
            ) { Text(if (loading.value) "登录中…" else "登录") }
        }
}
