/*
 * Foreground service for the guarded device. onCreate posts the persistent notification, registers
 * PackageInstallReceiver at runtime and starts a loop on an IO coroutine that calls runOnce and
 * then waits a minute. Each pass registers the device when there is no pairing code or the mode
 * differs from registeredMode, sends a heartbeat with the location, and copies the remote settings
 * into SettingsManager. It then runs both usage monitors, so they see the fresh lists.
 * MainActivity drives the service through start and stop, and onDestroy unregisters the receiver
 * and cancels the loop.
 */
package com.galrelin.guardian.monitor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.galrelin.guardian.network.ApiClient
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.usage.UsageLimitMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 守护端后台服务 (ELDER/TEEN): listens for new installs and, every minute, registers the device
 * (again when the guard mode changed), sends the heartbeat, pulls the remote settings and runs the
 * usage checks.
 */
class MonitorService : Service() {

    /**
     * SupervisorJob keeps the scope alive if a child fails; the scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val installReceiver = PackageInstallReceiver()

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "守护服务", NotificationManager.IMPORTANCE_LOW))
        // startForeground has to follow startForegroundService promptly, so it is called here in
        // onCreate, before the loop starts.
        startForeground(
            NOTIF_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("全家守卫正在守护")
                .build(),
        )
        // PACKAGE_ADDED no longer reaches manifest receivers, so it is registered here.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        ContextCompat.registerReceiver(this, installReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // The day's earlier usage events are not replayed as fresh alerts.
        UsageSessionMonitor.lastQueryAt = System.currentTimeMillis() - LOOP_MS
        scope.launch {
            while (isActive) {
                // Exceptions are caught per pass, so one failed pass does not end the loop. The
                // delay follows the pass, so passes start about a minute plus the pass time apart.
                try {
                    runOnce(this@MonitorService)
                } catch (e: Exception) {
                    Log.w(TAG, "monitor loop failed", e)
                }
                delay(LOOP_MS)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; onCreate then starts
     * the loop again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(installReceiver)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "MonitorService"
        private const val CHANNEL_ID = "guardian_monitor"
        private const val NOTIF_ID = 30481
        private const val LOOP_MS = 60_000L

        /** The mode this process last registered the device with. */
        private var registeredMode: String? = null

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MonitorService::class.java))
        }

        /** One pass of the monitoring loop. */
        suspend fun runOnce(context: Context) {
            val deviceId = SettingsManager.deviceId
            val mode = SettingsManager.guardMode
            // registeredMode starts null in each process, so the first pass registers once even
            // when a pairing code is stored; a changed guardMode registers again.
            if (SettingsManager.pairingCode.isEmpty() || mode != registeredMode) {
                // On failure neither value changes, so the next pass retries.
                ApiClient.registerDevice(deviceId, mode)?.let { SettingsManager.pairingCode = it; registeredMode = mode }
            }
            val location = checkLocation(context, deviceId)
            ApiClient.heartbeat(deviceId, location?.latitude, location?.longitude)
            // Null on failure leaves the previous remote values in place.
            ApiClient.getDeviceSettings(deviceId)?.let { s ->
                SettingsManager.remoteNotifyLevel = s.notifyLevel
                SettingsManager.remoteNotifyMessage = s.notifyMessage
                SettingsManager.remoteNotifyPopup = s.notifyPopup
                SettingsManager.remoteWhitelist = s.whitelist
                SettingsManager.remoteBlacklist = s.blacklist
            }
            UsageLimitMonitor.check(context)
            UsageSessionMonitor.check(context)
        }

        /**
         * Reports LOCATION_DISABLED / LOCATION_RESTORED when location was switched off or back on
         * since the last pass, and returns the last known location when it is on and permitted.
         */
        private suspend fun checkLocation(context: Context, deviceId: String): Location? {
            val lm = context.getSystemService(LocationManager::class.java) ?: return null
            val state = if (LocationManagerCompat.isLocationEnabled(lm)) "ON" else "OFF"
            val last = SettingsManager.lastLocationState
            // Example: stored ON and now OFF reports LOCATION_DISABLED; later ON again reports
            // LOCATION_RESTORED. A first ON with no earlier OFF only saves the state.
            if (state != last) {
                SettingsManager.lastLocationState = state
                if (state == "OFF") {
                    ApiClient.reportEvent(deviceId, "LOCATION_DISABLED", "HIGH", "", "", "location")
                } else if (last == "OFF") {
                    ApiClient.reportEvent(deviceId, "LOCATION_RESTORED", "LOW", "", "", "location")
                }
            }
            val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (state == "OFF" || !permitted) return null
            return try {
                // Takes the newest fix across the enabled providers; no fix gives null, as does a
                // SecurityException.
                lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (_: SecurityException) {
                null
            }
        }
    }
}
