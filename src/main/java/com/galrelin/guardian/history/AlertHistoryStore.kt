/*
 * Keeps up to 50 alert records, newest first, as one JSON array string in SharedPreferences, and
 * caches the list in memory after the first read or write. init must run before all or add reach
 * preferences, otherwise prefs throws IllegalStateException. add builds on all(), so the cache and
 * the stored array always hold the same list.
 */
package com.galrelin.guardian.history

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object AlertHistoryStore {

    private const val PREFS_NAME = "guardian_history"
    private const val KEY_RECORDS = "records"
    private const val MAX_RECORDS = 50

    private var appContext: Context? = null
    private var cache: List<AlertRecord>? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences = (appContext
        ?: throw IllegalStateException("AlertHistoryStore.init(context) 未调用"))
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 顶部插入一条记录，并裁到最近 [MAX_RECORDS] 条。 */
    fun add(record: AlertRecord) {
        // With 50 records stored, the new record goes in front and the last, oldest one is
        // dropped, leaving 50.
        val updated = (listOf(record) + all()).take(MAX_RECORDS)
        cache = updated
        persist(updated)
    }

    /** 返回所有记录，最新插入的在前。 */
    fun all(): List<AlertRecord> {
        cache?.let { return it }
        val raw = prefs().getString(KEY_RECORDS, null)
        val loaded = if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            try {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    AlertRecord(
                        id = obj.getLong("id"),
                        packageName = obj.getString("packageName"),
                        appName = obj.optString("appName"),
                        level = obj.getString("level"),
                        source = if (obj.isNull("source")) null else obj.optString("source"),
                        occurredAt = obj.getLong("occurredAt")
                    )
                }
            } catch (_: Exception) {
                // Any malformed entry discards the whole history as an empty list, which is then
                // cached, so the next add overwrites the stored string.
                emptyList()
            }
        }
        cache = loaded
        return loaded
    }

    private fun persist(records: List<AlertRecord>) {
        val arr = JSONArray()
        records.forEach { r ->
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("packageName", r.packageName)
                put("appName", r.appName)
                put("level", r.level)
                // A null source is written as JSON null so that all() reads it back as null
                // through isNull.
                put("source", r.source ?: JSONObject.NULL)
                put("occurredAt", r.occurredAt)
            })
        }
        // apply writes asynchronously, but the cache already holds the new list, so later reads in
        // this process see it at once.
        prefs().edit().putString(KEY_RECORDS, arr.toString()).apply()
    }
}
