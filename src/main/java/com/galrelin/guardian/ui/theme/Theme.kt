package com.galrelin.guardian.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AppColors {
    val textPrimary = Color(0xFF1C1B1F)
    val textSecondary = Color(0xFF5F6368)
    val textHint = Color(0xFF9AA0A6)
    val surface = Color(0xFFFFFFFF)
    val outline = Color(0xFFE0E0E0)
    val primary = Color(0xFF216FD8)
    val success = Color(0xFF2E7D32)
    val danger = Color(0xFFC62828)
    val dangerSoft = Color(0xFFFDECEA)
    val warning = Color(0xFFE65100)
    val warningSoft = Color(0xFFFFF3E0)
    val info = Color(0xFF1565C0)
    val infoSoft = Color(0xFFE3F2FD)
}

object Spacing {
    val SM = 8.dp
    val MD = 12.dp
    val LG = 16.dp
}

object Elevation {
    val pillFull = RoundedCornerShape(50)
}
