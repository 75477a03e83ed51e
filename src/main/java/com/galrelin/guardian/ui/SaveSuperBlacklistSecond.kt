package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

/** Upload the new super blacklist, then reload it from backend into state */
internal suspend fun saveSuperBlacklistSecond(next: List<String>, state: MutableState<List<String>>) {
    ParentApiClient.setSuperBlacklist(next)
    // Reloads after upload so state shows the stored list. If setSuperBlacklist throws, the old
    // state stays.
    state.value = ParentApiClient.getSuperBlacklist()
}
