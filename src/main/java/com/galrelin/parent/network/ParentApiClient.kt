/*
 * Talks to a JSON HTTP backend for the parent side: it binds devices by pairing code, lists
 * devices and alert events, renames devices, and reads and writes per-device settings and
 * per-parent package lists. Each public call is a suspend function that switches to
 * Dispatchers.IO, builds a query string or JSONObject body, and passes it to the private get or
 * post helpers, which block on HttpURLConnection and return the parsed response object or null.
 * The public functions then map fields onto the nested data classes, filling gaps with opt*
 * defaults. No exception escapes: each public function catches Exception, logs it and returns
 * null, an empty list or false. All requests share the mutable baseUrl, and several read the
 * parent id from ParentPrefs.
 */
package com.galrelin.parent.network

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parent-side HTTP client using HttpURLConnection.
 */
object ParentApiClient {

    /**
     * Read on every request when the URL is built, so changing it affects only later calls; paths
     * are appended as they are, so it should carry no trailing slash.
     */
    var baseUrl = "https://api.service.example"
    private const val TAG = "ParentApiClient"
    /**
     * Applied separately as the connect timeout and the read timeout, so each phase may wait up to
     * 10 000 ms before the request fails.
     */
    private const val TIMEOUT_MS = 10_000

    /**
     * The nullable fields are null when the server omits the key or sends JSON null; pairingCode
     * and name fall back to an empty string instead.
     */
    data class DeviceInfo(
        val deviceId: String,
        val name: String,
        val pairingCode: String,
        val mode: String,
        val online: Boolean,
        val lastSeenAt: String?,
        val lastLat: Double?,
        val lastLng: Double?,
        val lastLocationAt: String?,
    )

    /**
     * Only id is read with getInt, so a single event without a numeric id throws and makes the
     * whole list call return its empty fallback.
     */
    data class AlertEvent(
        val id: Int,
        val deviceId: String,
        val level: String,
        val type: String,
        val appName: String,
        val packageName: String,
        val occurredAt: String,
    )

    // ── Bind device ──────────────────────────────────────────────────────────

    suspend fun bindDevice(pairingCode: String): DeviceInfo? = withContext(Dispatchers.IO) {
        /**
         * Any parsing failure (missing "device", missing deviceId) lands in the catch and yields
         * null, the same result as a rejected pairing.
         */
        try {
            val body = JSONObject().apply {
                // Whitespace around the typed code is stripped before sending.
                put("pairingCode", pairingCode.trim())
                put("parentId", ParentPrefs.getParentId())
            }
            // A null from post means the request or JSON parsing failed; a non-2xx reply with a
            // JSON body still arrives here and is judged by "ok".
            val json = post("/api/devices/bind", body) ?: return@withContext null
            // getBoolean throws when "ok" is absent, which the catch turns into null.
            if (!json.getBoolean("ok")) return@withContext null
            val d = json.getJSONObject("device")
            // The bind reply is only used for identity fields; online and location start empty
            // because getDevices fills them from the device list.
            DeviceInfo(
                deviceId = d.getString("deviceId"),
                name = d.optString("name", ""),
                pairingCode = d.getString("pairingCode"),
                mode = d.optString("mode", "ELDER"),
                online = false,
                lastSeenAt = null,
                lastLat = null,
                lastLng = null,
                lastLocationAt = null,
            )
        } catch (e: Exception) {
            Log.w(TAG, "bindDevice failed", e)
            null
        }
    }

    // ── Get bound devices ─────────────────────────────────────────────────────

    suspend fun getDevices(): List<DeviceInfo>? = withContext(Dispatchers.IO) {
        try {
            val parentId = ParentPrefs.getParentId()
            // The parent id is placed into the query string without encoding.
            val json = get("/api/devices?parentId=$parentId") ?: return@withContext null
            // getJSONArray throws if "devices" is missing, so the result is null (failure) rather
            // than an empty list, which means no devices.
            val arr = json.getJSONArray("devices")
            buildList {
                for (i in 0 until arr.length()) {
                    val d = arr.getJSONObject(i)
                    add(
                        DeviceInfo(
                            deviceId = d.getString("deviceId"),
                            name = d.optString("name", ""),
                            pairingCode = d.optString("pairingCode", ""),
                            mode = d.optString("mode", "ELDER"),
                            online = d.optBoolean("online", false),
                            lastSeenAt = optStringOrNull(d, "lastSeenAt"),
                            lastLat = if (d.has("lastLat") && !d.isNull("lastLat")) d.optDouble("lastLat") else null,
                            lastLng = if (d.has("lastLng") && !d.isNull("lastLng")) d.optDouble("lastLng") else null,
                            lastLocationAt = optStringOrNull(d, "lastLocationAt"),
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getDevices failed", e)
            null
        }
    }

    // ── Get alert events ──────────────────────────────────────────────────────

    suspend fun getEvents(sinceId: Int): List<AlertEvent> = withContext(Dispatchers.IO) {
        // Unlike getDevices, failure returns an empty list, so callers cannot tell a failed poll
        // from "no events since sinceId".
        try {
            val parentId = ParentPrefs.getParentId()
            // sinceId is sent as-is; for example sinceId=0 asks for events after id 0.
            val json = get("/api/events/parent?parentId=$parentId&sinceId=$sinceId")
                ?: return@withContext emptyList()
            // A reply without "events" throws here and falls to the empty-list fallback.
            val arr = json.getJSONArray("events")
            buildList {
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    add(
                        AlertEvent(
                            id = e.getInt("id"),
                            deviceId = e.optString("deviceId", ""),
                            level = e.optString("level", "LOW"),
                            type = e.optString("type", ""),
                            appName = e.optString("appName", ""),
                            packageName = e.optString("packageName", ""),
                            occurredAt = e.optString("occurredAt", ""),
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getEvents failed", e)
            emptyList()
        }
    }

    // ── Rename device ─────────────────────────────────────────────────────────

    suspend fun renameDevice(deviceId: String, name: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Any server-side rule on the name is not checked here; the string is sent as given.
            val body = JSONObject().apply { put("deviceId", deviceId); put("name", name) }
            val json = post("/api/devices/rename", body) ?: return@withContext false
            // Returns false when the server answers ok=false, and the catch covers a missing "ok".
            json.getBoolean("ok")
        } catch (e: Exception) {
            Log.w(TAG, "renameDevice failed", e)
            false
        }
    }

    // ── Get alert history for a specific device ───────────────────────────────

    suspend fun getDeviceEvents(deviceId: String): List<AlertEvent> = withContext(Dispatchers.IO) {
        try {
            // Filters by device rather than parent, so no ParentPrefs lookup is made.
            val json = get("/api/events?deviceId=$deviceId") ?: return@withContext emptyList()
            val arr = json.getJSONArray("events")
            buildList {
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    add(AlertEvent(
                        id = e.getInt("id"),
                        deviceId = e.optString("deviceId", ""),
                        level = e.optString("level", "LOW"),
                        type = e.optString("type", ""),
                        appName = e.optString("appName", ""),
                        packageName = e.optString("packageName", ""),
                        occurredAt = e.optString("occurredAt", ""),
                    ))
                }
            }
        } catch (e: Exception) {
            // As with getEvents, errors and an empty history both give an empty list.
            Log.w(TAG, "getDeviceEvents failed", e)
            emptyList()
        }
    }

    /** Returns null when the key is missing or holds JSON null. */
    private fun optStringOrNull(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.getString(key) else null

    // ── Device settings ───────────────────────────────────────────────────────

    data class DeviceSettings(
        val notifyLevel: String,
        val notifyMessage: Boolean,
        val notifyPopup: Boolean,
        val whitelist: List<String>,
        val blacklist: List<String> = emptyList(),
    )

    /**
     * When a list key is missing, optJSONArray gives null, the range becomes 0 until 0 and the !!
     * inside map is never reached; with ["a","b"] the range is 0..1 and both strings are read.
     */
    private fun parseSettings(o: JSONObject): DeviceSettings {
        /**
         * notifyMessage and notifyPopup default to true and notifyLevel to "LOW" when the server
         * leaves them out.
         */
        val wl = o.optJSONArray("whitelist")
        val bl = o.optJSONArray("blacklist")
        return DeviceSettings(
            notifyLevel = o.optString("notifyLevel", "LOW"),
            notifyMessage = o.optBoolean("notifyMessage", true),
            notifyPopup = o.optBoolean("notifyPopup", true),
            whitelist = (0 until (wl?.length() ?: 0)).map { wl!!.getString(it) },
            blacklist = (0 until (bl?.length() ?: 0)).map { bl!!.getString(it) },
        )
    }

    suspend fun getDeviceSettings(deviceId: String): DeviceSettings? = withContext(Dispatchers.IO) {
        try {
            val json = get("/api/devices/settings?deviceId=$deviceId")
            // optBoolean gives false for a missing "ok", so a reply without it yields null just
            // like a failed request.
            if (json != null && json.optBoolean("ok")) return@withContext parseSettings(json.getJSONObject("settings"))
            null
        } catch (e: Exception) {
            Log.w(TAG, "getDeviceSettings failed", e)
            null
        }
    }

    suspend fun setDeviceSettings(deviceId: String, settings: DeviceSettings): Boolean = withContext(Dispatchers.IO) {
        try {
            // Uses the same keys parseSettings reads, so a value fetched and sent back unchanged
            // keeps all five fields.
            val body = JSONObject().apply {
                put("deviceId", deviceId)
                put("settings", JSONObject().apply {
                    put("notifyLevel", settings.notifyLevel)
                    put("notifyMessage", settings.notifyMessage)
                    put("notifyPopup", settings.notifyPopup)
                    put("whitelist", JSONArray(settings.whitelist))
                    put("blacklist", JSONArray(settings.blacklist))
                })
            }
            // A null from post short-circuits the safe call, and the elvis turns it into false.
            post("/api/devices/settings", body)?.optBoolean("ok") ?: false
        } catch (e: Exception) {
            Log.w(TAG, "setDeviceSettings failed", e)
            false
        }
    }

    // ── Super whitelist / blacklist (per parent) ──────────────────────────────

    suspend fun getSuperWhitelist(): List<String> = withContext(Dispatchers.IO) {
        try {
            // A missing "packages" key or a failed request both give an empty list,
            // indistinguishable from an empty one.
            val json = get("/api/devices/settings/super?parentId=${ParentPrefs.getParentId()}")
            val arr = json?.optJSONArray("packages")
            (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) }
        } catch (e: Exception) {
            Log.w(TAG, "getSuperWhitelist failed", e)
            emptyList()
        }
    }

    /**
     * Sends the full list, not a diff, so callers pass every package that should remain.
     */
    suspend fun setSuperWhitelist(packages: List<String>): Boolean = withContext(Dispatchers.IO) {
        try {
            post("/api/devices/settings/super", JSONObject().apply {
                put("parentId", ParentPrefs.getParentId())
                put("packages", JSONArray(packages))
            })?.optBoolean("ok") ?: false
        } catch (e: Exception) {
            Log.w(TAG, "setSuperWhitelist failed", e)
            false
        }
    }

    suspend fun getSuperBlacklist(): List<String> = withContext(Dispatchers.IO) {
        try {
            // Same parsing as the whitelist, against the super-blacklist endpoint.
            val json = get("/api/devices/settings/super-blacklist?parentId=${ParentPrefs.getParentId()}")
            val arr = json?.optJSONArray("packages")
            (0 until (arr?.length() ?: 0)).map { arr!!.getString(it) }
        } catch (e: Exception) {
            Log.w(TAG, "getSuperBlacklist failed", e)
            emptyList()
        }
    }

    /**
     * Replaces the whole stored blacklist with the given packages.
     */
    suspend fun setSuperBlacklist(packages: List<String>): Boolean = withContext(Dispatchers.IO) {
        try {
            post("/api/devices/settings/super-blacklist", JSONObject().apply {
                put("parentId", ParentPrefs.getParentId())
                put("packages", JSONArray(packages))
            })?.optBoolean("ok") ?: false
        } catch (e: Exception) {
            Log.w(TAG, "setSuperBlacklist failed", e)
            false
        }
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────────

    private fun get(path: String): JSONObject? {
        // Opening the connection happens outside the try, so a malformed URL throws into the
        // caller's catch instead of returning null here.
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        return try {
            // Reading responseCode sends the request; error responses are read from errorStream so
            // that a JSON error body can still be parsed and inspected by the caller.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            // use closes the reader and stream even when readText throws.
            val text = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            // A body that is not a JSON object throws and becomes null below.
            JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "GET $path failed: ${e.message}")
            null
        } finally {
            // Runs on success and failure alike, releasing the connection after every call.
            conn.disconnect()
        }
    }

    /**
     * Blocking like get, so it must only run from the IO-dispatched wrappers above.
     */
    private fun post(path: String, body: JSONObject): JSONObject? {
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            // Enables the request body; without it getOutputStream would throw.
            doOutput = true
        }
        return try {
            // The body must be written and closed before responseCode is read, because reading the
            // code completes the request.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            // Same 2xx split as get: non-2xx JSON replies are still returned so callers can check
            // "ok".
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            Log.w(TAG, "POST $path failed: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }
}
