package com.galrelin.guardian.admin

import android.app.admin.DeviceAdminReceiver

/** 设备管理员组件：激活后 [DevicePolicyController] 才能设置安装限制。 */
class GuardianDeviceAdminReceiver : DeviceAdminReceiver()
