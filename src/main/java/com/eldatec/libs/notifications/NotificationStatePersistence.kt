/*
 * Stores NotificationState as JSON through NotificationManager.GSON in an app-private file and
 * caches the loaded object in instance. load returns the cached object, or reads the file on the
 * IO dispatcher and caches the result, even when that result is a fallback. save writes whatever
 * state it is given. Reading falls back to a new NotificationState when the file is missing,
 * unreadable or decodes to null, so load never returns null.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.core.Logger
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object NotificationStatePersistence {
    /**
     * load sets this, but save never updates it, so the cache stays current only because callers
     * change and save the same loaded object.
     */
    internal var instance: NotificationState? = null
    private const val NOTIFICATION_STATE_FILE = "NotificationState.txt"

    fun save(context: Context, notificationState: NotificationState?) {
        // Fire-and-forget: returns before the file is written, and write failures are only logged.
        // One write runs at a time, and it serialises the state as it is when the write starts.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                synchronized(this@NotificationStatePersistence) {
                    val json = NotificationManager.GSON.toJson(notificationState)
                    // MODE_PRIVATE replaces the previous contents instead of appending to them.
                    OutputStreamWriter(context.openFileOutput(NOTIFICATION_STATE_FILE, Context.MODE_PRIVATE)).use { it.write(json) }
                }
            } catch (e: Exception) {
                Logger.warn(NotificationStatePersistence::class.java, e)
            }
        }
    }

    suspend fun load(context: Context): NotificationState {
        // The file is read only while instance is still null; later calls return the cached object
        // and do not touch the file.
        return withContext(CoroutineScope(Dispatchers.IO).coroutineContext) {
            instance ?: loadFromPersistence(context).also { instance = it }
        }
    }

    internal fun loadFromPersistence(context: Context): NotificationState {
        try {
            // A missing file throws here; the catch below turns that into a new default state.
            val inputStream: InputStream? = context.openFileInput(NOTIFICATION_STATE_FILE)
            inputStream?.use {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var receiveString: String? = bufferedReader.readLine()
                while (receiveString != null) {
                    // Each line is prefixed with a newline, so the text starts with one; JSON
                    // treats it as whitespace and parses the same.
                    stringBuilder.append("\n").append(receiveString)
                    receiveString = bufferedReader.readLine()
                }
                // Gson gives null for an empty file, and that case is also replaced by a default
                // state.
                return NotificationManager.GSON.fromJson(stringBuilder.toString(), NotificationState::class.java) ?: NotificationState()
            }
        } catch (e: Exception) {
            Logger.warn(NotificationStatePersistence::class.java, e)
        }

        // This is reached only after an exception was caught.
        return NotificationState()
    }

}
