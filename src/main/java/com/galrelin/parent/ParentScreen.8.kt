package com.galrelin.parent

import com.galrelin.parent.network.ParentApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.OffsetDateTime
import java.time.ZoneId

// Applies the new settings locally right away, then pushes them to the server in the background.
private fun saveRemoteSettings(
    onSave: (ParentApiClient.DeviceSettings) -> Unit,
    scope: CoroutineScope,
    info: ParentApiClient.DeviceInfo,
    settings: ParentApiClient.DeviceSettings
) {
    onSave(settings)
    // Runs after onSave, so the local change shows before the request finishes.
    scope.launch {
        ParentApiClient.setDeviceSettings(info.deviceId, settings)
    }
}
/**
 * Unknown modes show the raw code.
 */
fun modeLabel(mode: String): String = when (mode) {
    "TEEN" -> "青少年模式"
    "ELDER" -> "长辈模式"
    "PARENT" -> "监护模式"
    else -> mode
}
fun dateTimeText(iso: String): String {
    return try {
        // Converts the stored offset to the device's time zone. Month and day stay unpadded while
        // hour and minute are padded to two digits, so 9:05 shows as "09:05". Any parse failure
        // gives an empty string.
        val time = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        "${time.monthValue}-${time.dayOfMonth} ${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    } catch (e: Exception) {
        ""
    }
}
fun eventTitle(event: ParentApiClient.AlertEvent): String = when (event.type) {
    "USAGE_LIMIT_EXCEEDED" -> "⏰ 使用时长已达预警值"
    "LONG_SESSION_ALERT" -> "⏱️ 单次使用时间过长"
    "PAYMENT_JUMP_ALERT" -> "💳 检测到支付跳转（防误充值）"
    "USAGE_REPORT" -> "使用情况上报"
    "PACKAGE_INSTALLED" -> "安装应用：" + event.appName.ifBlank { event.packageName }
    "LOCATION_DISABLED" -> "⚠️ 定位服务已被关闭"
    "LOCATION_RESTORED" -> "✅ 定位服务已恢复"
    "LATE_NIGHT_USAGE" -> "深夜使用手机"
    // Unknown types fall back to the app name, then the package name, then the raw type.
    else -> event.appName.ifBlank { event.packageName }.ifBlank { event.type }
}
fun timeText(iso: String): String {
    return try {
        // Same conversion as dateTimeText, time only. Unparseable input gives an empty string.
        val time = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    } catch (e: Exception) {
        ""
    }
}
