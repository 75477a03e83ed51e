/*
 * Fetches the super whitelist from ParentApiClient and replaces the held list with the result.
 */
package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

internal suspend fun loadSuperWhitelist(superWhitelist: MutableState<List<String>>) {
    superWhitelist.value = ParentApiClient.getSuperWhitelist()
}
