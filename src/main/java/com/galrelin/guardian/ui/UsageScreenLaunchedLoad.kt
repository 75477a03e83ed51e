/*
 * Wraps usage loading as a suspend function object that takes a CoroutineScope and passes the
 * screen's mutable states to loadUsage.
 */
package com.galrelin.guardian.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.galrelin.guardian.usage.UsageStatsHelper

import kotlinx.coroutines.CoroutineScope

// Loads the usage data for the usage screen.
internal class UsageScreenLaunchedLoad(
    private val context: Context,
    private val usages: MutableState<List<UsageStatsHelper.AppUsage>>,
    private val totalMs: MutableLongState,
    private val loaded: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the work runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The state holders themselves are passed, not their current values, so loadUsage can
        // write into them.
        loadUsage(context, usages, totalMs, loaded)
    }
}
