package com.eldatec.libs.analytics

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.google.protobuf.Message
import com.localytics.android.SupportedPlatforms
import com.localytics.android.TopazClient
import com.eldatec.libs.analytics.protobuf.ProtobufTopazParser
import com.eldatec.libs.core.Logger
import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.monitoring.Monitoring

/**
 * A class that manages the different providers used for analytics
 *
 * @property isDebug If true, errors raised while sending are rethrown instead of being ignored
 * @param flurryId The flurry id to create the flurry object. Null if we shouldn't use Flurry
 * @param context
 */
open class AnalyticsManager protected constructor(flurryId: String?,
                                                  useTopaz: Boolean,
                                                  singleActivity: Boolean,
                                                  platform: SupportedPlatforms,
                                                  val isDebug : Boolean,
                                                  private val context: Context,
                                                  private val gdprHelper: GDPRHelper) {

    companion object {

        const val SHARED_PREFERENCE_TAG = "Analytics"

        @JvmField
        var instance: AnalyticsManager? = null

        /**
         * Throws until Builder.finishInit() has run. init() alone only returns a Builder and does
         * not set the instance.
         */
        @JvmStatic
        fun getInstance(): AnalyticsManager {
            if (instance == null) {
                throw IllegalArgumentException("You must call init() first")
            }

            return instance!!
        }

        private const val PREF_PENDING_EVENTS = "pending_events"
        private const val EVENT_SEPARATOR = "<#!E!#>"


        @JvmStatic
        fun init(context: Context, gdprHelper: GDPRHelper): Builder {
            return Builder(context, gdprHelper)


        }
    }

    /**
     * Counts nested start/end calls. Only the first start, the one that moves the count from 0 to
     * 1, notifies providers and listeners.
     */
    private var sessionRefCount = 0
    internal val analyticsProviders : MutableList<AnalyticsProvider> = mutableListOf()
    internal val eventModifiers : MutableSet<AnalyticsEventModifier> = linkedSetOf()
    internal val headerModifiers : MutableSet<AnalyticsHeaderModifier> = linkedSetOf()
    private val sessionListeners: MutableSet<AnalyticsSessionListener> = linkedSetOf()
    private val listeners : MutableSet<AnalyticsListener> = linkedSetOf()

    /**
     * Both the pending-event queue and the per-name "sent once" flags are stored in this one
     * preferences file.
     */
    private val sharedPrefs : SharedPreferences by lazy {
        context.getSharedPreferences(AnalyticsManager.SHARED_PREFERENCE_TAG,
                Context.MODE_PRIVATE)
    }

    init {
        // The order providers are added here is the order every event and screen is dispatched:
        // Topaz first, then Flurry.
        if ( useTopaz ) {
            analyticsProviders.add(TopazAnalytics(singleActivity,platform,isDebug))
        }

        if ( flurryId != null ) {
            analyticsProviders.add(FlurryAnalytics(flurryId, gdprHelper))
        }

        Monitoring.init(context).withDebug(isDebug).build()
    }

    /**
     * Starts a new session
     *
     * @param activity
     */
    @Synchronized
    open fun startSession(activity: Activity) {
        sessionRefCount++

        Logger.log(this,"Start session requested; refCount=$sessionRefCount")

        // Later starts only raise the count, so each of them needs a matching endSession before
        // the count falls back to zero.
        if (sessionRefCount > 1) {
            //Session already started
            return
        }

        for (analyticsProvider in analyticsProviders) {
            analyticsProvider.startSession(activity)
        }

        for (sessionListener in sessionListeners) {
            sessionListener.onSessionStarted()
        }

        for ( listener in listeners ) {
            listener.onSessionStarted()
        }

        // This must run after the increment. Otherwise isSessionOpen() would still be false, and
        // every flushed event would go straight back into the queue.
        flushPendingEvents()
        Monitoring.onStart()

        // This runs on every 0 -> 1 transition, not just once per manager.
        AnalyticsGDPRSubscriber.subscribe(this,gdprHelper)
    }

    /**
     * Ends the session
     *
     * @param activity
     */
    @Synchronized
    fun endSession(activity: Activity) {
        sessionRefCount--

        Logger.log(this,"End session requested; refCount=$sessionRefCount")

        // An end with no matching start would leave a negative count. The count is reset to 0 and
        // nothing is notified.
        if (sessionRefCount < 0) {
            //Session already ended
            sessionRefCount = 0
            return
        }

        // Earlier starts still hold the session open, so only the end that brings the count back
        // to zero notifies.
        if (sessionRefCount > 0) {
            return
        }

        for (analyticsProvider in analyticsProviders) {
            analyticsProvider.endSession(activity)
        }

        for (sessionListener in sessionListeners) {
            sessionListener.onSessionEnded()
        }

        for ( listener in listeners ) {
            listener.onSessionEnded()
        }

        Monitoring.onStop()
    }

    /**
     * Sends a protobuf to the different analytics. You should make sure that the protobuf has
     * all the TopazAttributes with the field name as reference
     *
     * @param protoMessage The protobuf
     */
    fun sendProtobufEvent(protoMessage: Message) {
        sendEvent(ProtobufTopazParser.getProtoName(protoMessage),
                ProtobufTopazParser.toStringMap(protoMessage))
    }

    /**
     * Sends a custom event to the different analytics. Every value of the attributes is a string.
     *
     * @param name
     * @param params Can be [emptyMap] if you only want to send an event with no parameters
     */
    @JvmOverloads
    fun sendEvent(name: String, params: Map<String, String> = emptyMap()) {
        val filteredParams = filterInvalidParams(params, name)

        // Listeners hear about the event before it is known whether it goes out now or is queued.
        for ( listener in listeners ) {
            listener.onEventPosted(name,filteredParams,false)
        }

        sendEventInternal(name, filteredParams)
    }

    /**
     * Sends a protobuf to the different analytics. You should make sure that the protobuf has
     * all the TopazAttributes with the field name as reference.
     *
     * This function ensures that the event will be sent only once. Note that if the session is
     * not started, it won't send the event until a session is started know.
     *
     * @param protoMessage The protobuf
     * @return true if the event was sent (i.e: it's the first time it's being sent)
     */
    fun sendProtobufEventOnce(protoMessage: Message) : Boolean {
        val params = ProtobufTopazParser.toStringMap(protoMessage)
        return sendEventOnce(ProtobufTopazParser.getProtoName(protoMessage), params)
    }

    /**
     * Sends an event to the different analytics. Every value of the attributes is a string.
     *
     * This function ensures that the event will be sent only once. Note that if the session is
     * not started, it won't send the event until a session is started know.
     *
     * @param name
     * @param params Can be [emptyMap] if you only want to send an event with no parameters
     * @return true if the event was sent (i.e: it's the first time it's being sent)
     */
    @JvmOverloads
    fun sendEventOnce(name: String, params: Map<String, String> = emptyMap()): Boolean {

        // The flag is keyed by the bare event name, so different params never make a second send
        // possible.
        if ( sharedPrefs.getBoolean(name,false) )
            return false

        val filteredParams = filterInvalidParams(params, name)

        for ( listener in listeners ) {
            listener.onEventPosted(name,filteredParams,true)
        }

        // The flag is written only on an immediate send. Queued calls leave it unset, so repeated
        // calls before a session all queue and return true. On flush, the first one sets the flag
        // and the rest return false.
        if ( isSessionOpen() ) {
            sendEventInternal(name, filteredParams)
            sharedPrefs.edit().putBoolean(name,true).apply()
        } else {
            addPendingEvent(name, filteredParams, true)
        }

        return true

    }

    private fun sendEventInternal(eventName: String, params: Map<String, String>) {

        // With no open session, the event is persisted rather than dropped. Modifiers run later,
        // when it is flushed.
        if ( !isSessionOpen() ) {
            addPendingEvent(eventName, params, false)
            return
        }

        // Any exception stops dispatch. Providers after the failing one do not receive the event,
        // and in release the failure is silent.
        try {
            // Edit params
            val mutableParams = callEventModifiers(eventName, params)

            for (analyticsProvider in analyticsProviders) {
                analyticsProvider.sendEvent(eventName, mutableParams)
            }

            Logger.log(this,"Event %s - Params: %s",eventName,mutableParams)

        } catch (e: Exception) {
            if (isDebug) {
                throw e
            }
        }
    }

    /**
     * Filters params that have empty names or values.
     */
    private fun filterInvalidParams(params: Map<String, String>, eventName: String): Map<String, String> {
        // Drops entries with an empty key or a null or empty value. For example, {"a":"1", "":"x",
        // "b":""} becomes {"a":"1"}.
        return params
                .filter {
                    val isValid = !it.key.isEmpty() && !it.value.isNullOrEmpty()

                    if (!isValid) {
                        Logger.warn(params,
                                "Send event '$eventName' - Removing invalid attribute: " +
                                "'${it.key}'='${it.value}'")
                    }

                    isValid
                }
    }

    private fun callEventModifiers(eventName: String,
                                   params: Map<String, String> = emptyMap()): Map<String, String> {
        // The modifiers work on a copy, so the caller's map is never touched. They run in
        // insertion order, and each one sees the edits of the modifiers before it.
        val result = params.toMutableMap()
        for (eventModifier in eventModifiers) {
            eventModifier.editParameters(eventName, result)
        }

        return result
    }

    /**
     * Tracks a screen visit.
     *
     * @param screenName
     */
    fun trackScreen(screenName: String) {

        // Screens are not queued while the session is closed. Only IllegalStateException is caught
        // here, so other exceptions propagate even in release.
        try {
            for (analyticsProvider in analyticsProviders) {
                analyticsProvider.trackScreen(screenName)
            }

            Logger.log(this,"Track screen %s",screenName)
        } catch (e: IllegalStateException) {
            if (isDebug) {
                throw e
            }
        }

    }

    /**
     * Flush the pending events
     */
    private fun flushPendingEvents() {
        Logger.log(this,"Flushing pending events now")

        // Queued events go back through the public send methods. Listeners therefore get
        // onEventPosted a second time, and unique events are re-checked against their flag.
        for (event in getPendingEvents()) {
            if ( event.unique )
                sendEventOnce(event.name, event.params)
            else
                sendEvent(event.name, event.params)

        }
    }

    /**
     * Get the list of pending events
     *
     * @return
     */
    private fun getPendingEvents(): List<Event> {
        val eventsStr =
                sharedPrefs.getString(AnalyticsManager.PREF_PENDING_EVENTS, null)

        // The queue is cleared before it is parsed. Anything re-queued during the flush starts a
        // fresh queue, and unparseable entries are lost.
        sharedPrefs.edit().remove(AnalyticsManager.PREF_PENDING_EVENTS).apply()

        // An empty stored string yields no events, and an absent one yields an empty array. Both
        // mean nothing to flush.
        if ((eventsStr != null) && eventsStr.isEmpty()) {
            return emptyList()
        }

        // The stored form is JSON objects joined by EVENT_SEPARATOR, oldest first. For example,
        // "{e1}<#!E!#>{e2}" gives two events.
        val splittedEvents = if (eventsStr != null) eventsStr.split(
                AnalyticsManager.EVENT_SEPARATOR).toTypedArray() else arrayOf()

        val events = ArrayList<Event>()

        for (splittedEvent in splittedEvents) {
            val event: Event? = try {
                Gson().fromJson(splittedEvent, Event::class.java)
            } catch (e: Exception) {
                if (isDebug) {
                    throw e
                }
                null
            }

            if (event != null) {
                events.add(event)
            }
        }

        return events
    }

    /**
     * Adds an [AnalyticsEventModifier] to the list. It won't add the same listener twice.
     *
     * @param modifier
     */
    fun addEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.add(modifier)
    }

    /**
     * Removes an [AnalyticsEventModifier] from the list.
     *
     * @param modifier
     */
    fun removeEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.remove(modifier)
    }

    /**
     * Adds an [AnalyticsHeaderModifier] to the list. It won't add the same listener twice.
     *
     * @param modifier
     */
    fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.add(modifier)
    }

    /**
     * This does not touch headerModifiers. It pushes the key and value straight into every
     * provider.
     */
    fun addHeaderModifier(key: String, value: String) {
        try {
            for (analyticsProvider in analyticsProviders) {
                analyticsProvider.setValueForIdentifier(key, value)
            }

            Logger.log(this,"Add header modifer %s:%s",key,value)

        } catch (e: Exception) {
            Logger.warn(this,"Could not add header modifier %s:%s. Exception: %s",key,value,e)

            if (isDebug) {
                throw e
            }
        }

    }

    /**
     * Removes an [AnalyticsHeaderModifier] from the list.
     *
     * @param modifier
     */
    fun removeHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.remove(modifier)
    }

    /**
     * Creates a header map edited by all the current [AnalyticsHeaderModifier].
     *
     * @return
     */
    fun createHeader(): Map<String, String> {
        // A fresh map is built on each call. If a modifier throws, the remaining ones are skipped
        // and, in release, the partial header is returned.
        val header = HashMap<String, String>()
        if (headerModifiers.isEmpty()) {
            return header
        }

        try {
            for (headerModifier in headerModifiers) {
                headerModifier.editHeader(header)
            }
        } catch (e: Exception) {
            if (isDebug) {
                throw e
            }
        }

        return header
    }

    /**
     * Adds an [AnalyticsSessionListener] to the list. It won't add the same listener twice.
     *
     * @param listener
     */
    @Deprecated("")
    fun addSessionListener(listener: AnalyticsSessionListener) {
        sessionListeners.add(listener)
    }

    /**
     * Removes an [AnalyticsSessionListener] from the list.
     *
     * @param listener
     */
    @Deprecated("")
    fun removeSessionListener(listener: AnalyticsSessionListener) {
        sessionListeners.remove(listener)
    }

    fun addListener(listener : AnalyticsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    /**
     * Checks if we should queue events or not
     *
     * @return
     */
    private fun isSessionOpen(): Boolean {
        return this.sessionRefCount > 0
    }

    /**
     * Adds a pending event
     *
     * @param eventName
     * @param params
     */
    private fun addPendingEvent(eventName: String, params: Map<String, String>, unique: Boolean) {
        Logger.warn(this, "Event '%s' will be sent when a session is started - Params: %s",eventName,params)

        val event = Event(eventName, params, unique)
        var prefData = Gson().toJson(event)

        val currentValue = sharedPrefs
                .getString(AnalyticsManager.PREF_PENDING_EVENTS, null) ?: ""

        // The first entry is stored without a separator, and later ones are appended, which keeps
        // the queue in arrival order.
        if (!currentValue.isEmpty()) {
            prefData = currentValue + AnalyticsManager.EVENT_SEPARATOR + prefData

        }

        sharedPrefs.edit().putString(AnalyticsManager.PREF_PENDING_EVENTS, prefData).apply()
    }

    @Deprecated("")
    fun isFirstRun(): Boolean {
        return AnalyticsInfoRetriever.isFirstRun(context)
    }

    /**
     * Retrieves the [AnalyticsInfo] using the internal Topaz Client. Returns null
     * if the info is missing.
     *
     * @param info  the information to retrieve.
     * @return      the requested information or null in case the info is missing.
     */
    @Deprecated("")
    fun getInfo(info: AnalyticsInfo): String? {
        return getInfo(info, null)
    }

    /**
     * Retrieves the [AnalyticsInfo] using the internal Topaz Client. Returns the given
     * value if the info is missing.
     *
     * @param info          the needed information. One of [AnalyticsInfo].
     * @param defaultValue  the default value to return in case the expected
     *                      attribute is missing.
     * @return              the requested information or given defaultValue in case the info
     *                      is missing.
     */
    @Deprecated("")
    fun getInfo(info: AnalyticsInfo, defaultValue: String?): String? {
        // This value is answered locally rather than by TopazClient.
        if (info == AnalyticsInfo.IS_FRESH_INSTALL) {
            return isFirstRun().toString()
        }

        val value = TopazClient.getInfo(info.name)
        // An empty string from TopazClient is treated the same as a missing value.
        return if (!TextUtils.isEmpty(value)) value else defaultValue
    }

    /**
     * [AnalyticsManager.Builder] is a builder class that creates the [AnalyticsManager] object
     */
    open class Builder(private val context: Context, private val gdprHelper: GDPRHelper) {
        protected var singleActivity: Boolean = false
        protected var platform: SupportedPlatforms = SupportedPlatforms.GOOGLE
        protected var isDebug : Boolean = false
        protected var useTopaz : Boolean = false
        protected var flurryId: String? = null
        protected val eventModifiers : MutableSet<AnalyticsEventModifier> = linkedSetOf()
        protected val headerModifiers : MutableSet<AnalyticsHeaderModifier> = linkedSetOf()


        /**
         * Enables and creates the topaz client
         *
         * @return builder
         */
        @Deprecated("")
        open fun withTopaz(newUser: Boolean, singleActivity: Boolean): Builder {
            // newUser is ignored.
            return withTopaz(singleActivity)
        }

        open fun withTopaz(singleActivity: Boolean): Builder {
            this.useTopaz = true
            this.singleActivity = singleActivity
            return this
        }

        /**
         * Enables flurry with a given id
         *
         * @param flurryId If flurry id is null it will disable Flurry
         * @return builder
         */
        open fun withFlurry(flurryId: String?): Builder {
            this.flurryId = flurryId
            return this
        }

        @Deprecated("Not supported anymore.")
        open fun withGoogleAnalytics(googleId: String?): Builder {
            // Not supported anymore
            return this
        }

        /**
         * Marks the current application as being on debug
         *
         * @param isDebug
         * @return builder
         */
        open fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        /**
         * Sets an event modifier to the list
         *
         * @param modifier
         * @return builder
         */
        open fun withModifier(modifier: AnalyticsEventModifier): Builder {
            eventModifiers.add(modifier)
            return this
        }

        /**
         * Sets a header modifier to the list
         *
         * @param modifier
         * @return builder
         */
        open fun withModifier(modifier: AnalyticsHeaderModifier): Builder {
            headerModifiers.add(modifier)
            return this
        }

        @Deprecated("")
        open fun withRetention(daysToSendEvent: IntArray?): Builder {
            // Deprecated
            return this
        }

        open fun withPlatform(platform: SupportedPlatforms): Builder {
            this.platform = platform
            return this
        }

        /**
         * Every call builds a new manager, with new providers and a new Monitoring setup, and
         * replaces the shared instance.
         */
        open fun finishInit(): AnalyticsManager {
            val analyticsManager = AnalyticsManager(
                flurryId,
                useTopaz,
                singleActivity,
                platform,
                isDebug,
                context,
                gdprHelper
            )

            // Modifiers are applied after construction, in the order they were given to the
            // builder. Duplicates have already been collapsed by the builder's sets.
            for (eventModifier in eventModifiers) {
                analyticsManager.addEventModifier(eventModifier)
            }

            for (headerModifier in headerModifiers) {
                analyticsManager.addHeaderModifier(headerModifier)
            }

            instance = analyticsManager

            return analyticsManager
        }
    }
}
