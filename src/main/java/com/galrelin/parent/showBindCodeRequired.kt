/*
 * Shows a snackbar asking for the six-digit bind code, suspending until dismissed.
 */
package com.galrelin.parent

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBindCodeRequired(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("请输入 6 位绑定码")
}
