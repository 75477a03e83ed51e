/*
 * Provides the per-index item content for a lazy usage list, rendering the entry's row followed by
 * an outline-coloured divider.
 */
package com.galrelin.guardian.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.guardian.usage.UsageStatsHelper

// One row of the usage list followed by a divider.
internal class UsageListItemContent(
    private val usages: List<UsageStatsHelper.AppUsage>,
) {
    /**
     * The index must lie in 0 until usages.size, or usages[index] throws; every row, including the
     * last, gets a divider below it.
     */
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        UsageRow(
            index,
            usages[index],
        )
        HorizontalDivider(
            color = AppColors.outline,
        )
    }
}
