/*
 * Writes next through setSuperWhitelist, then re-reads it, so the state holds what
 * getSuperWhitelist returns after the write.
 */
package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

internal suspend fun saveSuperWhitelist(next: List<String>, superWhitelist: MutableState<List<String>>) {
    ParentApiClient.setSuperWhitelist(next)
    superWhitelist.value = ParentApiClient.getSuperWhitelist()
}
