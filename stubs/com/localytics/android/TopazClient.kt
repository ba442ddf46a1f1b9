/*
 * Stand-in for the maker's Topaz analytics client, which no registry serves. It keeps its
 * initialised and open state, the session header and the identifiers, and writes each tagged event
 * or screen to logcat under the tag "Topaz" instead of uploading it. The install facts it answers
 * are kept by TopazInfoRetriever.
 */
package com.localytics.android

import android.app.Activity
import android.content.Context
import android.util.Log

object TopazClient {

    const val LOG_TAG = "Topaz"

    fun interface SessionHeaderCreator {
        fun createHeader(): Map<String, String>
    }

    private var context: Context? = null
    private var isOpen = false
    private var headerCreator: SessionHeaderCreator? = null
    private var header: Map<String, String> = emptyMap()
    private val identifiers = LinkedHashMap<String, String>()

    @JvmStatic
    @Synchronized
    fun isInitialized(): Boolean = context != null

    /**
     * Initialises the client and opens its first session.
     */
    @JvmStatic
    @Synchronized
    fun init(activity: Activity, singleActivity: Boolean, platform: SupportedPlatforms, isDebug: Boolean) {
        context = activity.applicationContext
        Log.i(LOG_TAG, "init platform=$platform singleActivity=$singleActivity debug=$isDebug")
        open()
    }

    /**
     * The creator gives the header of each session opened from now on, and of the open one.
     */
    @JvmStatic
    @Synchronized
    fun setSessionHeaderCreator(creator: SessionHeaderCreator) {
        headerCreator = creator
        if (isOpen) {
            header = creator.createHeader()
            Log.i(LOG_TAG, "session header=$header")
        }
    }

    @JvmStatic
    @Synchronized
    fun open() {
        val context = checkNotNull(context) { "Topaz is not initialised" }
        TopazInfoRetriever.recordSessionOpen(context)
        isOpen = true
        header = headerCreator?.createHeader() ?: emptyMap()
        Log.i(LOG_TAG, "open session header=$header")
    }

    @JvmStatic
    @Synchronized
    fun close() {
        isOpen = false
        Log.i(LOG_TAG, "close session")
    }

    @JvmStatic
    fun tagEvent(eventName: String) = tagEvent(eventName, emptyMap())

    @JvmStatic
    fun tagEvent(eventName: String, attributes: Map<String, String>) =
        tag("event $eventName $attributes")

    @JvmStatic
    fun tagEvent(eventName: String, attributes: Map<String, String>, dimensions: List<String>) =
        tag("event $eventName $attributes dimensions=$dimensions")

    @JvmStatic
    fun tagEvent(eventName: String, attributes: Map<String, String>, dimensions: List<String>, value: Long) =
        tag("event $eventName $attributes dimensions=$dimensions value=$value")

    @JvmStatic
    fun tagScreen(screenName: String) = tag("screen $screenName")

    @JvmStatic
    @Synchronized
    fun setValueForIdentifier(key: String, value: String) {
        identifiers[key] = value
        Log.i(LOG_TAG, "identifier $key=$value")
    }

    /**
     * Answers the install facts by name, or null before init or for a name it doesn't keep.
     */
    @JvmStatic
    @Synchronized
    fun getInfo(name: String): String? = context?.let { TopazInfoRetriever.getInfo(it, name) }

    @Synchronized
    private fun tag(line: String) {
        check(isOpen) { "Topaz session is not open" }
        Log.i(LOG_TAG, "$line header=$header identifiers=$identifiers")
    }
}
