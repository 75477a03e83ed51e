/*
 * Supplies a stable parent identifier. It uses the signed-in user's id when one exists; otherwise
 * it uses a random UUID that is created once and kept in private preferences.
 */
package com.galrelin.parent.network

import android.content.Context
import android.content.SharedPreferences
import com.galrelin.guardian.settings.SettingsManager
import java.util.UUID

object ParentPrefs {

    private const val PREFS_NAME = "parent_prefs"
    private const val KEY_PARENT_ID = "parent_id"

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences {
        // Any getParentId call that falls back to preferences throws until init has been called.
        val ctx = appContext ?: throw IllegalStateException("ParentPrefs.init(context) 未调用")
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getParentId(): String {
        val authId = SettingsManager.authUserId
        if (authId.isNotEmpty()) return authId

        val prefs = prefs()
        var id = prefs.getString(KEY_PARENT_ID, null)
        // The UUID persists after sign-in, so it comes back if authUserId becomes empty again.
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_PARENT_ID, id).apply()
        }
        return id
    }
}
