/*
 * Obtains a Firebase messaging token and registers it first on Google and then on the TFG server,
 * with both steps run as network-bound WorkManager jobs on FcmWorker. requestRegistration reads
 * the notification state, checks its preconditions, fetches the token and schedules whichever
 * registration is still missing. registerOnGoogle saves the state and schedules the TFG step, and
 * registerOnTfg posts the token through NotificationApi and persists the registration time. One
 * controller is kept in the companion's instance, which createInstance sets.
 */
package com.eldatec.libs.notifications

import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Controller for GCM tokens and their registration on GCM and TFG servers
 */
class FcmController @JvmOverloads internal constructor(context: Context,
                    private val stateRetriever: NotificationStateRetriever,
                    internal var notificationApiService: NotificationApi?,
                    private var notificationEventSender: NotificationEventSender? = null) {

    /**
     * The application context is kept so that the controller, held statically in instance, does
     * not hold on to the activity or service passed in.
     */
    internal val context = context.applicationContext

    /**
     * The delay in milliseconds before retrying a failed TFG scheduling. It is doubled after each
     * wait, so the retries wait 1000, 2000, 4000 ms and so on.
     */
    private var retryBackoff = 1_000L

    // MARK: GCM registration

    fun requestRegistration() {
        stateRetriever.getState { state ->
            val config = state.config
            val apiAvailability = GoogleApiAvailability.getInstance()

            // The checks run in order and only the first one that fails is logged. Testing config
            // for null first lets the later branches read its fields.
            when {

                config == null -> {
                    Logger.warn(this, "Cannot activate push messages: Configuration not available")
                }

                apiAvailability.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS -> {
                    Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable")
                }

                TextUtils.isEmpty(config.gcmProjectNumber) -> {
                    Logger.warn(this, "Cannot activate push messages: no project number specified")
                }

                TextUtils.isEmpty(state.userId) -> {
                    Logger.warn(this, "Cannot activate push messages: no user ID specified")
                }

                TextUtils.isEmpty(config.gcmAppName) -> {
                    Logger.warn(this, "Cannot activate push messages: no app name specified")
                }

                // A state that is already registered skips fetching a token altogether.
                state.isRegistered() -> {
                    Logger.warn(this, "No need to register")
                }

                else -> {
                    FirebaseApp.initializeApp(context.applicationContext)
                    FirebaseMessaging.getInstance()
                            .token
                            .addOnCompleteListener {
                                // A failed token fetch ends here without logging and without
                                // scheduling anything.
                                if (!it.isSuccessful) return@addOnCompleteListener

                                // A null result keeps the token already in the state, and
                                // registration still goes ahead with it.
                                it.result?.let { token ->
                                    state.setGcmToken(token)
                                }

                                when {
                                    // Google registration comes first. TFG is scheduled directly
                                    // only once Google is done, and if both are done nothing is
                                    // scheduled.
                                    !state.isRegisteredOnGoogle() -> requestRegistrationOnGoogle()
                                    !state.isRegisteredOnTfg() -> requestRegistrationOnTfg()
                                }
                            }
                }

            }
        }
    }

    internal fun requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google")

        // The job waits in WorkManager until a network connection is available, rather than
        // running offline and failing.
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val request = OneTimeWorkRequest.Builder(FcmWorker::class.java)
                .setConstraints(constraints)
                .setInputData(Data.Builder()
                        .putString(FcmWorker.TAG_WORK, FcmWorker.TAG_REG_GOOGLE)
                        .build())
                .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    internal fun requestRegistrationOnTfg() {
        Logger.log(this, "Scheduling registration on TFG")

        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val request = OneTimeWorkRequest.Builder(FcmWorker::class.java)
                .setConstraints(constraints)
                .setInputData(Data.Builder()
                        .putString(FcmWorker.TAG_WORK, FcmWorker.TAG_REG_TFG)
                        .build())
                .build()
        // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
        // initialized yet. That case is retried instead of being thrown to the caller.
        try {
            WorkManager.getInstance(context).enqueue(request)
        } catch (e: IllegalStateException) {
            Logger.log(this, "Failed to schedule TFG registration", e)
            // Retry later with an exponentially growing delay
            CoroutineScope(Dispatchers.Unconfined).launch {
                // The coroutine is Unconfined, so after the delay the retry runs on whichever
                // thread resumes it. Each new failure launches another coroutine.
                delay(retryBackoff)
                retryBackoff *= 2
                requestRegistrationOnTfg()
            }
        }
    }

    /**
     * The state is saved through the asynchronous getState callback, so the save may happen after
     * this method has returned. The method returns true in every case.
     */
    fun registerOnGoogle(): Boolean {
        Logger.log(this, "Registering on Google")

        // Save the current state
        stateRetriever.getState { state ->
            NotificationStatePersistence.save(context, state)
        }

        Logger.log(this, "Successfully registered on GCM server")

        // Schedule registration on TFG server
        requestRegistrationOnTfg()

        return true
    }

    fun registerOnTfg(): Boolean {
        Logger.log(this, "Registering on TFG")

        val state = stateRetriever.getStateSync()
        val config = state?.config

        // A missing state or config returns false before any event is sent.
        if (state == null || config == null) {
            Logger.warn(this, "Configuration not available")
            return false
        }

        // Blocks the calling thread until registerToken finishes. A missing API service or a null
        // result counts as a failure.
        val success = runBlocking {
            val apiService = notificationApiService ?: return@runBlocking false
            apiService.registerToken(
                    state.gcmToken,
                    state.userId,
                    state.optOuts,
                    config.gcmAppName,
                    context
            ) ?: false
        }

        // The event reports failures as well as successes, but only once a request has actually
        // been attempted.
        notificationEventSender?.sendTokenEvent(success)

        return if (success) {
            Logger.log(this, "Successfully registered on TFG server")
            // The timestamp is set before saving, so the persisted state records the TFG
            // registration.
            state.setRegisteredOnTfg(System.currentTimeMillis())

            // Save
            NotificationStatePersistence.save(context, state)
            true
        }
        else {
            Logger.warn(this, "Couldn't register on TFG server")
            false
        }
    }

    // MARK: Companion

    companion object {

        /**
         * Singleton instance of the controller
         */
        var instance: FcmController? = null

        /**
         * Each call replaces the shared instance with a new controller.
         */
        internal fun createInstance(context: Context, stateRetriever: NotificationStateRetriever,
                           notificationApi: NotificationApi?,
                           notificationEventSender: NotificationEventSender?) =
                FcmController(context, stateRetriever, notificationApi, notificationEventSender).also {
                    instance = it
                }
    }
}
