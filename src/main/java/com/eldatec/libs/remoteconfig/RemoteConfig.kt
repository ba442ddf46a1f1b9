package com.eldatec.libs.remoteconfig

import android.content.Context
import com.eldatec.libs.core.Logger
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Values the app's server config decides, each with a default defined by the code that reads it.
 * The server's config is a JSON object with a value per key.
 */
class RemoteConfig(context: Context, private val debug: Boolean) {

    private val context: Context = context.applicationContext
    private val defaults = ConcurrentHashMap<String, Any>()
    private val listeners = CopyOnWriteArrayList<UpdateListener>()
    private val executor = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient()

    @Volatile
    private var data: JsonObject? = null

    fun hasDefaultValue(key: String): Boolean = defaults.containsKey(key)

    fun defineDefaultValue(key: String, value: Any) {
        defaults[key] = value
    }

    /**
     * The fetched value for the key, parsed into the class of its default. Otherwise, or when the
     * value doesn't parse, the default.
     */
    fun getData(key: String): Any? {
        val defaultValue = defaults[key] ?: return null
        val value = data?.get(key) ?: return defaultValue
        return try {
            GSON.fromJson(value, defaultValue.javaClass)
        } catch (e: Exception) {
            Logger.warn(this, "Remote value of %s does not parse, using its default", key, e)
            defaultValue
        }
    }

    fun registerListener(listener: UpdateListener) {
        listeners.add(listener)
    }

    /**
     * Fetches the config off the main thread.
     */
    fun forceUpdate() {
        executor.execute { update() }
    }

    private fun update() {
        listeners.forEach { it.onUpdateStarted() }

        val newData = try {
            val request = Request.Builder()
                    .url(RemoteConfigUrl.get(context, null, debug))
                    .header("Authorization", RemoteConfigUrl.getAuthProperty(debug))
                    .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                JsonParser.parseString(response.body!!.string()).asJsonObject
            }
        } catch (e: Exception) {
            Logger.warn(this, "Remote config update failed", e)
            listeners.forEach { it.onUpdateFailed() }
            return
        }

        if (newData == data) {
            listeners.forEach { it.onUpdateUnnecessary() }
            return
        }
        data = newData
        Logger.log(this, "Remote config updated")
        listeners.forEach { it.onUpdateFinished() }
    }

    companion object {
        private val GSON = Gson()
    }
}
