/*
 * Writes next, then reloads via getSuperWhitelist; the reload must follow the write so the state
 * reflects the update.
 */
package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

private suspend fun saveSuperWhitelistNestedRoutine(next: List<String>, superWhitelist: MutableState<List<String>>) {
    ParentApiClient.setSuperWhitelist(next)
    superWhitelist.value = ParentApiClient.getSuperWhitelist()
}
