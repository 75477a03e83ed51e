/*
 * Builds the role card's select-button row content as bold primary-coloured text, choosing the
 * label from the selected flag captured at construction.
 */
package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.galrelin.guardian.ui.theme.AppColors

// Label of the role card's select button.
internal class RoleCardSelectionLabel(
    private val selected: Boolean,
) {
    /**
     * The lambda reads the constructor value, so a changed selection needs a new instance.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            if (selected) "已选择 ✓" else "选择 →",
            color = AppColors.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}
