/*
 * Initialises the app-wide stores and WechatAuthManager once per process, then calls
 * DevicePolicyController.syncOnStartup; Application.onCreate runs before any activity, service or
 * receiver here, so they can use these.
 */
package com.galrelin.guardian

import android.app.Application
import com.galrelin.guardian.admin.DevicePolicyController
import com.galrelin.guardian.auth.WechatAuthManager
import com.galrelin.guardian.history.AlertHistoryStore
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.parent.network.ParentPrefs

class GuardianApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SettingsManager.init(this)
        AlertHistoryStore.init(this)
        ParentPrefs.init(this)
        WechatAuthManager.init(this)
        DevicePolicyController.syncOnStartup(this)
    }
}
