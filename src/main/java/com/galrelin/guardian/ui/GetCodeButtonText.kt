/*
 * Renders the get-code button's 12 sp label, showing a sending text while codeSending is true and
 * the request label otherwise.
 */
package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.GetCodeButtonText(codeSending: MutableState<Boolean>) {
    Text(if (codeSending.value) "发送中" else "获取验证码", fontSize = 12.sp)
}
