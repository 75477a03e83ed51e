package com.galrelin.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galrelin.guardian.ui.theme.AppColors
import com.galrelin.guardian.ui.theme.Elevation
import com.galrelin.guardian.ui.theme.Spacing
import com.galrelin.parent.network.ParentApiClient.AlertEvent

// ── Events Tab ────────────────────────────────────────────────────────────────

private fun eventsTabEvents(state: MutableState<List<AlertEvent>>): List<AlertEvent> {
    // Reading `value` inside composition subscribes the caller to later changes.
    return state.value
}

private fun eventsTabIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun eventsTabLabels(state: MutableState<Map<String, String>>): Map<String, String> {
    return state.value
}

@Composable
fun EventCard(event: AlertEvent, subtitle: String? = null) {
    // Level is matched case-sensitively on "HIGH" and "MEDIUM". Any other value, including
    // lowercase or empty, falls through to the info styling. The four `when` blocks below must
    // list the same levels or a card mixes styles.
    val bgColor = when (event.level) {
        "HIGH"   -> AppColors.dangerSoft
        "MEDIUM" -> AppColors.warningSoft
        else     -> AppColors.infoSoft
    }
    val accentColor = when (event.level) {
        "HIGH"   -> AppColors.danger
        "MEDIUM" -> AppColors.warning
        else     -> AppColors.info
    }
    val levelEmoji = when (event.level) {
        "HIGH"   -> "🔴"
        "MEDIUM" -> "🟠"
        else     -> "🔵"
    }

    Card(
        modifier  = Modifier.fillMaxWidth(),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = bgColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            Modifier
                .padding(Spacing.LG)
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                levelEmoji,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(end = Spacing.MD),
            )
            // The weight lets the emoji column keep its natural width while the text fills the
            // rest.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title takes the remaining width after the badge is measured, so the
                    // badge is never squeezed. The title itself has no line limit and may wrap.
                    Text(
                        event.title,
                        style = MaterialTheme.typography.labelLarge,
                        color = accentColor,
                        modifier = Modifier.weight(1f),
                    )
                    // Badge text follows the same three-way split as the colours, so an unknown
                    // level reads as the lowest tier.
                    val badgeText = when (event.level) {
                        "HIGH"   -> "긴급"
                        "MEDIUM" -> "주의"
                        else     -> "참고"
                    }
                    Box(
                        modifier = Modifier
                            .clip(Elevation.pillFull)
                            .background(accentColor.copy(alpha = 0.15f))
                            .padding(horizontal = Spacing.SM, vertical = 2.dp),
                    ) {
                        Text(badgeText, style = MaterialTheme.typography.labelSmall, color = accentColor)
                    }
                }
                // An empty message skips the spacer too, so the time sits directly under the title
                // without a blank gap.
                if (event.message.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    // Limited to two lines with an ellipsis so long messages keep card heights
                    // roughly even in a list.
                    Text(
                        event.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    event.time,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
