package com.galrelin.guardian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galrelin.guardian.ui.LegalDialog
import com.galrelin.guardian.ui.LegalDocuments
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 3. Robolectric's text metrics give CJK glyphs no width, so the links in LoginScreen's
 * agreement line cannot be hit by a tap here; the dialog they open is shown as LoginScreen shows it.
 */
@RunWith(RobolectricTestRunner::class)
class LegalDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun agreementShowsItsTextAndCloses() {
        rule.activity.setContent {
            var open by remember { mutableStateOf(true) }
            if (open) LegalDialog(title = "用户协议", body = LegalDocuments.USER_AGREEMENT, onDismiss = { open = false })
        }
        rule.onNodeWithText("用户协议").assertExists()
        rule.onNodeWithText("一、协议的接受", substring = true).assertExists()
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("一、协议的接受", substring = true).assertDoesNotExist()
    }
}
