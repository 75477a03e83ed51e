/*
 * Keeps the app's settings in one private SharedPreferences file and exposes each as a typed
 * property or function on a singleton. init must run before any accessor, because every read and
 * write goes through prefs(), which throws otherwise. Writes use apply(), so each setter returns
 * before the value reaches disk. The local whitelist, remote whitelist and remote blacklist are
 * each stored as a JSON array string and decoded again on every read. guardMode is derived from
 * role: TEEN gives TEEN, and any other role (PARENT, empty or unknown) reads back as ELDER.
 */
package com.galrelin.guardian.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import java.util.UUID

/**
 * 全局轻量 Settings (基于 SharedPreferences).
 *
 * 使用前须调用 init(context),
 * 之后任何组件都可以通过 SettingsManager.xxx 访问.
 */
object SettingsManager {

    // SharedPreferences 的键名
    private const val PREFS_NAME = "guardian_prefs"
    private const val KEY_PROMPT_MODE = "prompt_mode"
    private const val KEY_ROLE = "role"
    private const val KEY_PARENT_PIN = "parent_pin"
    private const val KEY_WHITELIST = "whitelist"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_PAIRING_CODE = "pairing_code"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_AUTH_USER_ID = "auth_user_id"
    private const val KEY_AUTH_NICKNAME = "auth_nickname"
    private const val KEY_AUTH_DISPLAY_NAME = "auth_display_name"
    private const val KEY_AUTH_USER_NO = "auth_user_no"
    private const val KEY_AUTH_PHONE = "auth_phone"
    private const val KEY_AUTH_PROVIDER = "auth_provider"
    private const val KEY_INSTALL_BLOCK = "install_block_enabled"
    private const val KEY_LOCATION_STATE = "location_state"

    // 角色取值.
    const val ROLE_ELDER = "ELDER"
    const val ROLE_TEEN = "TEEN"
    const val ROLE_PARENT = "PARENT"
    // 守护模式取值与对应角色一致
    const val GUARD_ELDER = ROLE_ELDER
    const val GUARD_TEEN = ROLE_TEEN
    const val PROMPT_STANDARD = "standard"
    const val PROMPT_STRICT = "strict"

    /**
     * Only the application context is kept, so the singleton does not hold a reference to an
     * Activity or another short-lived context.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Looked up on each call rather than cached in a field, and Android returns the same instance
     * for a given name within a process. Calling any accessor before init throws
     * IllegalStateException.
     */
    private fun prefs(): SharedPreferences {
        val ctx = appContext
            ?: throw IllegalStateException("SettingsManager.init(context) 未调用")
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ---------- 角色相关 ----------

    /** 提示模式: 标准 / 严格. */
    var promptMode: String
        get() = prefs().getString(KEY_PROMPT_MODE, PROMPT_STANDARD) ?: PROMPT_STANDARD
        set(value) = prefs().edit().putString(KEY_PROMPT_MODE, value).apply()

    /**
     * Only the exact value "strict" counts, so any other stored string, including an unknown one,
     * reads as standard behaviour.
     */
    val isStrictMode: Boolean get() = promptMode == PROMPT_STRICT

    /** 守护模式: 角色为 TEEN 时为 TEEN, 否则为 ELDER. 设置时直接写入角色. */
    var guardMode: String
        get() = if (role == ROLE_TEEN) GUARD_TEEN else GUARD_ELDER
        set(value) { role = value }

    /** 家长/青少年/老年人 三选一. */
    var role: String
        get() = prefs().getString(KEY_ROLE, "") ?: ""
        set(value) = prefs().edit().putString(KEY_ROLE, value).apply()

    /**
     * An empty string is the "never chosen" marker. Any non-empty value counts as set, even one
     * that matches none of the ROLE_ constants.
     */
    val isRoleSet: Boolean get() = role.isNotEmpty()

    /** 家长 PIN, 保存时去除首尾空白. */
    var parentPin: String
        get() = prefs().getString(KEY_PARENT_PIN, "") ?: ""
        set(value) = prefs().edit().putString(KEY_PARENT_PIN, value.trim()).apply()

    /**
     * The setter trims before saving, so a PIN made only of spaces is stored as "" and still
     * counts as unset.
     */
    val isParentPinSet: Boolean get() = parentPin.isNotEmpty()

    // ---------- 白名单 ----------
    private fun whitelistSet(): Set<String> {
        // A missing key gives an empty set without trying to parse anything.
        val raw = prefs().getString(KEY_WHITELIST, null) ?: return emptySet()
        // Any exception while decoding yields an empty set, so one malformed entry makes the whole
        // local whitelist read as empty.
        return try {
            JSONArray(raw).let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
        } catch (e: Exception) { emptySet() }
    }

    /**
     * Overwrites the whole stored array. The element order follows the set's iteration order and
     * carries no meaning.
     */
    private fun saveWhitelist(items: Set<String>) {
        val arr = JSONArray()
        items.forEach { arr.put(it) }
        prefs().edit().putString(KEY_WHITELIST, arr.toString()).apply()
    }

    /**
     * True if the package is in either the local or the remote whitelist. Each call decodes both
     * JSON strings again.
     */
    fun isPackageWhitelisted(pkg: String): Boolean =
        whitelistSet().contains(pkg) || remoteWhitelist.contains(pkg)

    /**
     * Checked independently of the whitelists, so a package can be both whitelisted and
     * blacklisted. Neither function decides which one wins.
     */
    fun isPackageBlacklisted(pkg: String): Boolean =
        remoteBlacklist.contains(pkg)

    /**
     * Adding an entry that is already present changes nothing, because the values form a set. Only
     * the added name is trimmed, so removal must pass the exact stored string: removing " com.a"
     * does not match a stored "com.a".
     */
    fun addToWhitelist(pkg: String) {
        saveWhitelist(whitelistSet() + pkg.trim())
    }

    fun removeFromWhitelist(pkg: String) {
        saveWhitelist(whitelistSet() - pkg)
    }

    /**
     * Returns a sorted copy in plain string order, so later edits do not change a list the caller
     * already holds.
     */
    fun whitelist(): List<String> = whitelistSet().toList().sorted()

    // ---------- 设备身份 / 配对码 ----------

    /** 设备唯一 ID, 本地生成后持久化 (Build.SERIAL 或随机 UUID). */
    val deviceId: String
        get() {
            // Once an ID is stored it is returned unchanged on every later read.
            prefs().getString(KEY_DEVICE_ID, null)?.let { return it }
            // Falls back to a random UUID when Build.SERIAL is null, empty or the literal
            // "unknown". Whichever value is chosen is then saved by the next line.
            val id = Build.SERIAL?.takeIf { it != "unknown" && it.isNotEmpty() }
                ?: UUID.randomUUID().toString()
            prefs().edit().putString(KEY_DEVICE_ID, id).apply()
            return id
        }

    /** 配对码. */
    var pairingCode: String
        get() = prefs().getString(KEY_PAIRING_CODE, "") ?: ""
        set(value) = prefs().edit().putString(KEY_PAIRING_CODE, value).apply()

    // ---------- 登录态 ----------

    var authToken: String
        get() = prefs().getString(KEY_AUTH_TOKEN, "") ?: ""
        set(value) = prefs().edit().putString(KEY_AUTH_TOKEN, value).apply()

    /**
     * Only the presence of a token is checked. User ID and the other auth fields play no part.
     */
    val isLoggedIn: Boolean get() = authToken.isNotEmpty()

    var authUserId: String
        get() = prefs().getString(KEY_AUTH_USER_ID, "") ?: ""
        set(value) = prefs().edit().putString(KEY_AUTH_USER_ID, value).apply()

    var authNickname: String
        get() = prefs().getString(KEY_AUTH_NICKNAME, "") ?: ""
        set(value) = prefs().edit().putString(KEY_AUTH_NICKNAME, value).apply()

    /** 显示名. */
    var authDisplayName: String
        get() = prefs().getString(KEY_AUTH_DISPLAY_NAME, "") ?: ""
        set(value) = prefs().edit().putString(KEY_AUTH_DISPLAY_NAME, value).apply()

    var authUserNo: String
        get() = prefs().getString(KEY_AUTH_USER_NO, "") ?: ""
        set(value) = prefs().edit().putString(KEY_AUTH_USER_NO, value).apply()

    var authPhone: String
        get() = prefs().getString(KEY_AUTH_PHONE, "") ?: ""
        set(value) = prefs().edit().putString(KEY_AUTH_PHONE, value).apply()

    /** 登录方式. */
    var authProvider: String
        get() = prefs().getString(KEY_AUTH_PROVIDER, "") ?: ""
        set(value) = prefs().edit().putString(KEY_AUTH_PROVIDER, value).apply()

    /**
     * All four values go through one editor, so they are applied together. Nickname, phone and
     * provider are not touched and keep any earlier values.
     */
    fun saveAuth(token: String, userId: String, displayName: String, userNo: String) {
        prefs().edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putString(KEY_AUTH_USER_ID, userId)
            .putString(KEY_AUTH_DISPLAY_NAME, displayName)
            .putString(KEY_AUTH_USER_NO, userNo)
            .apply()
    }

    /**
     * Removes all seven auth keys, so every auth getter returns "" afterwards and isLoggedIn
     * becomes false. Device ID, pairing code, role and PIN are kept.
     */
    fun clearAuth() {
        prefs().edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_AUTH_USER_ID)
            .remove(KEY_AUTH_NICKNAME)
            .remove(KEY_AUTH_PHONE)
            .remove(KEY_AUTH_PROVIDER)
            .remove(KEY_AUTH_DISPLAY_NAME)
            .remove(KEY_AUTH_USER_NO)
            .apply()
    }

    // ---------- 安装应用拦截开关 ----------

    /** 是否拦截安装应用, 默认关闭. */
    var installBlockEnabled: Boolean
        get() = prefs().getBoolean(KEY_INSTALL_BLOCK, false)
        set(value) = prefs().edit().putBoolean(KEY_INSTALL_BLOCK, value).apply()

    // ---------- 位置状态 ----------

    /** 最近一次记录的位置状态, 未记录时为 null. */
    var lastLocationState: String?
        get() = prefs().getString(KEY_LOCATION_STATE, null)
        set(value) = prefs().edit().putString(KEY_LOCATION_STATE, value).apply()

    // ---------- 使用时长设置 ----------

    var usageLimitMinutes: Int
        get() = prefs().getInt("usage_limit_minutes", 0)
        set(value) = prefs().edit().putInt("usage_limit_minutes", value).apply()

    /**
     * Reads as "" until it is first written.
     */
    var usageAlertDate: String
        get() = prefs().getString("usage_alert_date", "") ?: ""
        set(value) = prefs().edit().putString("usage_alert_date", value).apply()

    /**
     * Defaults to 3 when unset. usagePayHighMin and usageOtherSessionMin default to 5, and
     * usageLimitMinutes defaults to 0.
     */
    var usagePayMediumMin: Int
        get() = prefs().getInt("usage_pay_medium_min", 3)
        set(value) = prefs().edit().putInt("usage_pay_medium_min", value).apply()

    var usagePayHighMin: Int
        get() = prefs().getInt("usage_pay_high_min", 5)
        set(value) = prefs().edit().putInt("usage_pay_high_min", value).apply()

    var usageOtherSessionMin: Int
        get() = prefs().getInt("usage_other_session_min", 5)
        set(value) = prefs().edit().putInt("usage_other_session_min", value).apply()

    // ---------- 远程通知偏好 ----------

    /** 通知等级: LOW / MEDIUM / HIGH. */
    var remoteNotifyLevel: String
        get() = prefs().getString("remote_notify_level", "LOW") ?: "LOW"
        set(value) = prefs().edit().putString("remote_notify_level", value).apply()

    /** 通知权重: 0=LOW, 1=MEDIUM, 2=HIGH. */
    val remoteNotifyLevelWeight: Int
        get() = when (remoteNotifyLevel) {
            "HIGH" -> 2
            "MEDIUM" -> 1
            else -> 0
        }

    /**
     * This toggle and remoteNotifyPopup both default to true until they are written.
     */
    var remoteNotifyMessage: Boolean
        get() = prefs().getBoolean("remote_notify_message", true)
        set(value) = prefs().edit().putBoolean("remote_notify_message", value).apply()

    var remoteNotifyPopup: Boolean
        get() = prefs().getBoolean("remote_notify_popup", true)
        set(value) = prefs().edit().putBoolean("remote_notify_popup", value).apply()

    // ---------- 远程白名单/黑名单 ----------

    var remoteWhitelist: Set<String>
        get() {
            // Uses the same decoding as the local whitelist: a missing key or malformed JSON gives
            // an empty set.
            val raw = prefs().getString("remote_whitelist", null) ?: return emptySet()
            return try {
                JSONArray(raw).let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
            } catch (e: Exception) { emptySet() }
        }
        set(value) {
            // Replaces the entire remote whitelist. Entries are not merged with the previous
            // contents.
            val arr = JSONArray()
            value.forEach { arr.put(it) }
            prefs().edit().putString("remote_whitelist", arr.toString()).apply()
        }

    var remoteBlacklist: Set<String>
        get() {
            // Stored under its own key in the same JSON-array format, with the same empty-set
            // fallback on a missing key or a parse failure.
            val raw = prefs().getString("remote_blacklist", null) ?: return emptySet()
            return try {
                JSONArray(raw).let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
            } catch (e: Exception) { emptySet() }
        }
        set(value) {
            // Like the remote whitelist setter, each assignment replaces the full stored list.
            val arr = JSONArray()
            value.forEach { arr.put(it) }
            prefs().edit().putString("remote_blacklist", arr.toString()).apply()
        }
}
