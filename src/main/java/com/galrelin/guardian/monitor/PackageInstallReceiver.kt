/*
 * Handles ACTION_PACKAGE_ADDED on the instance that MonitorService registers. Fresh installs go to
 * onInstalled on an IO coroutine, while goAsync keeps the broadcast open. onInstalled skips
 * whitelisted packages and rates the app from appInfo, with the blacklist forcing HIGH. It drops
 * LOW unless strict mode is on, then shows the overlay, stores an AlertRecord and reports
 * PACKAGE_INSTALLED.
 */
package com.galrelin.guardian.monitor

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.galrelin.guardian.history.AlertHistoryStore
import com.galrelin.guardian.history.AlertRecord
import com.galrelin.guardian.network.ApiClient
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.AlertOverlayManager
import com.galrelin.guardian.usage.UsageStatsHelper
import com.galrelin.shared.model.AppInfo
import com.galrelin.shared.model.GuardMode
import com.galrelin.shared.model.RiskLevel
import com.galrelin.shared.rules.RuleEngine
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A newly installed app (not an update) is rated and, by the prompt mode, alerted and reported. */
class PackageInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // EXTRA_REPLACING is true for updates, which are ignored.
        if (intent.action != Intent.ACTION_PACKAGE_ADDED || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
        val pkg = intent.data?.schemeSpecificPart ?: return
        // goAsync lets the work outlive onReceive; the finally block calls finish even when
        // onInstalled throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The application context is used because the receiver's context is meant only for
                // onReceive.
                onInstalled(context.applicationContext, pkg)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        suspend fun onInstalled(context: Context, pkg: String) {
            // Whitelisted (local or remote): never alert. Remote blacklist: always HIGH.
            if (SettingsManager.isPackageWhitelisted(pkg)) return
            val info = appInfo(context, pkg)
            // Night is 22:00 to 05:59 by local hour: hour 23 counts as night, hour 6 as day.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val level = if (SettingsManager.isPackageBlacklisted(pkg)) RiskLevel.HIGH
            else RuleEngine.evaluate(info, GuardMode.valueOf(SettingsManager.guardMode), isNight = hour >= 22 || hour < 6)
            // Standard mode alerts on MEDIUM and HIGH only; strict mode on every install.
            if (level == RiskLevel.LOW && !SettingsManager.isStrictMode) return
            // One timestamp fills both time fields of the record.
            val now = System.currentTimeMillis()
            // The overlay and the history are local and come first; reportEvent returns false on
            // failure, so a failed upload does not undo them.
            AlertOverlayManager.show(context, info.appName, pkg, level)
            AlertHistoryStore.add(AlertRecord(now, pkg, info.appName, level.name, info.installSource, now))
            ApiClient.reportEvent(SettingsManager.deviceId, "PACKAGE_INSTALLED", level.name, info.appName, pkg, info.installSource)
        }

        fun appInfo(context: Context, pkg: String): AppInfo {
            val pm = context.packageManager
            // A package that cannot be found gives null, which means no permissions or services,
            // so all three flags are false.
            val pi = try {
                pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES)
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
            val perms = pi?.requestedPermissions.orEmpty().toSet()
            @Suppress("DEPRECATION")
            val installer = try { pm.getInstallerPackageName(pkg) } catch (_: Exception) { null }
            return AppInfo(
                packageName = pkg,
                appName = UsageStatsHelper.appLabel(context, pkg),
                installSource = installer,
                hasAccessibilityService = pi?.services.orEmpty()
                    .any { it.permission == Manifest.permission.BIND_ACCESSIBILITY_SERVICE },
                hasSystemAlertWindow = Manifest.permission.SYSTEM_ALERT_WINDOW in perms,
                hasScreenCapture = Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION in perms,
            )
        }
    }
}
