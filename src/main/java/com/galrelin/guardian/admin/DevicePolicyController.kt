/*
 * Checks whether the app's device admin receiver is active and uses it to add or clear the
 * DISALLOW_INSTALL_APPS user restriction, recording the outcome in
 * SettingsManager.installBlockEnabled. The query and apply methods call isAdminActive first, so
 * with no active admin they return false without touching the restriction, and system exceptions
 * also become false. syncOnStartup reconciles the stored switch with the current role and the
 * system restriction at cold start.
 */
package com.galrelin.guardian.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import android.util.Log
import com.galrelin.guardian.settings.SettingsManager

/**
 * 封装与 DevicePolicyManager 相关的两件事：
 * 1. 查询设备管理员激活状态。
 * 2. 通过用户限制 DISALLOW_INSTALL_APPS 阻止安装应用。
 *
 * 系统调用抛异常时本类全部 try/catch，返回 false 即可。
 */
object DevicePolicyController {

    private const val TAG = "DevicePolicyController"

    fun adminComponent(context: Context): ComponentName =
        ComponentName(context.applicationContext, GuardianDeviceAdminReceiver::class.java)

    fun isAdminActive(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return try {
            dpm.isAdminActive(adminComponent(context))
        } catch (_: Exception) {
            false
        }
    }

    fun isInstallBlocked(context: Context): Boolean {
        if (!isAdminActive(context)) return false
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // Reads the restrictions bundle for this admin component; a missing key reads as
            // false.
            dpm.getUserRestrictions(adminComponent(context))
                .getBoolean(UserManager.DISALLOW_INSTALL_APPS, false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * @return true 表示操作成功；false 表示设备管理员未激活，或调用抛异常。
     */
    fun applyInstallBlock(context: Context, enabled: Boolean): Boolean {
        if (!isAdminActive(context)) return false
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return try {
            if (enabled) {
                dpm.addUserRestriction(adminComponent(context), UserManager.DISALLOW_INSTALL_APPS)
            } else {
                dpm.clearUserRestriction(adminComponent(context), UserManager.DISALLOW_INSTALL_APPS)
            }
            // The stored flag changes only after the system call returns without throwing, so a
            // failed call leaves the setting as it was.
            SettingsManager.installBlockEnabled = enabled
            true
        } catch (e: Exception) {
            Log.e(TAG, "applyInstallBlock($enabled) failed", e)
            false
        }
    }

    /**
     * 应用冷启动时对齐系统限制与设置：少年角色且开关开启时补一次 add；
     * 否则若设备管理员已激活则清除限制；非少年角色时同时关闭开关。
     */
    fun syncOnStartup(context: Context) {
        val isTeen = SettingsManager.role == "TEEN"
        when {
            // Cases are tried in order: a teen with the switch on re-adds the restriction, and any
            // other case with an active admin clears it, including a teen whose switch is off.
            isTeen && SettingsManager.installBlockEnabled -> applyInstallBlock(context, true)
            isAdminActive(context) -> applyInstallBlock(context, false)
        }
        // applyInstallBlock's result is ignored here, so for a non-teen role the switch ends up
        // false whether or not the clear call succeeded.
        if (!isTeen) SettingsManager.installBlockEnabled = false
    }
}
