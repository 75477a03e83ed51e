/*
 * Renders the bind button's 14 sp label, showing an in-progress text while binding is true and the
 * bind prompt otherwise.
 */
package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.BindButtonText(binding: MutableState<Boolean>) {
    Text(if (binding.value) "绑定中…" else "绑定手机号", fontSize = 14.sp)
}
