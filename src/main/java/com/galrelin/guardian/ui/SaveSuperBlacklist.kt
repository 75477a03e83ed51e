package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

/** Upload the new super blacklist, then reload it from backend into state */
internal suspend fun saveSuperBlacklist(next: List<String>, state: MutableState<List<String>>) {
    ParentApiClient.setSuperBlacklist(next)
    // State shows what the backend returns after saving, not `next`. A failed upload throws before
    // this, leaving state unchanged.
    state.value = ParentApiClient.getSuperBlacklist()
}
