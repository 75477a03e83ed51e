/*
 * Packages the usage reload as a suspend function object taking a CoroutineScope, with the same
 * body as the launched load.
 */
package com.galrelin.guardian.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.galrelin.guardian.usage.UsageStatsHelper

import kotlinx.coroutines.CoroutineScope

// Reloads the usage data when the lifecycle observer fires.
internal class UsageScreenObserverLoad(
    private val context: Context,
    private val usages: MutableState<List<UsageStatsHelper.AppUsage>>,
    private val totalMs: MutableLongState,
    private val loaded: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter goes unused; loading suspends the coroutine that invokes this object.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Passes the mutable holders, so the called function can update the states the screen
        // reads.
        loadUsage(context, usages, totalMs, loaded)
    }
}
