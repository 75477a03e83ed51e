/*
 * Draws a column of full-width role buttons. Each tap closes the role picker and passes the choice
 * on through shared state flags. Parent mode only raises the PIN setup or PIN verify flag, while
 * other roles are written to pendingTarget. The actual switch is left to whoever observes those
 * states.
 */
package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.theme.AppColors

@Composable
internal fun ProfileRoleOptions(
    showRolePicker: MutableState<Boolean>,
    showPinSetup: MutableState<Boolean>,
    showPinVerify: MutableState<Boolean>,
    pendingTarget: MutableState<String>,
    role: MutableState<String>
) {
    Column {
        // Keys are compared to role.value as exact strings, so they must match the stored role
        // names.
        val roles = listOf(
            "PARENT" to "👨‍👩‍👧 监护模式 - 查看位置/预警/失联",
            "ELDER" to "👵 长辈模式 - 防诈大字界面",
            "TEEN" to "🧑 青少年模式 - 防诱导+时长统计"
        )
        roles.forEach { (key, label) ->
            TextButton(
                onClick = {
                    showRolePicker.value = false
                    // Switching to parent mode requires a PIN: set one up first, otherwise verify it
                    if (key == "PARENT") {
                        if (!SettingsManager.isParentPinSet) {
                            showPinSetup.value = true
                        } else {
                            showPinVerify.value = true
                        }
                    } else {
                        // PARENT never reaches pendingTarget here, so its earlier value stays
                        // until the PIN flow acts.
                        pendingTarget.value = key
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Only the entry equal to role.value, for example "ELDER", is bold in the primary
                // colour; an unmatched role leaves every entry normal.
                Text(
                    label,
                    color = if (key == role.value) AppColors.primary else AppColors.textPrimary,
                    fontWeight = if (key == role.value) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
