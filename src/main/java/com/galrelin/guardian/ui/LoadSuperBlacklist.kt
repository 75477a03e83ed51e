package com.galrelin.guardian.ui

import androidx.compose.runtime.MutableState
import com.galrelin.parent.network.ParentApiClient

/** Load super blacklist from backend and update state */
internal suspend fun loadSuperBlacklist(state: MutableState<List<String>>) {
    // If the fetch throws, the assignment is skipped and state keeps its previous list.
    state.value = ParentApiClient.getSuperBlacklist()
}
