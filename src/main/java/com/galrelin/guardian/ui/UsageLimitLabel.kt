package com.galrelin.guardian.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label showing a usage limit in whole hours.
internal class UsageLimitLabel(
    private val min: Int,
) {
    /**
     * Integer division drops leftover minutes: 90 shows 1小时, and 59 shows 0小时.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "${min / 60}小时")
    }
}
