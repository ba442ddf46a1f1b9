/*
 * Starts loading the persisted state when the object is constructed, and lets callers either block
 * until the load finishes or read whatever has arrived.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class NotificationStateRetriever (context: Context) {

    private var state: NotificationState? = null

    /**
     * With Unconfined, the load runs on the constructing thread until it switches to IO.
     */
    private val stateLoadJob = CoroutineScope(Dispatchers.Unconfined).launch {
        state = NotificationStatePersistence.load(context)
        Logger.log(this@NotificationStateRetriever, "state loaded")
    }

    /**
     * Blocks the caller until loading ends, then runs action; returns null if the state is null.
     */
    fun getState(action: (NotificationState) -> Unit): Unit? =
        runBlocking {
            stateLoadJob.join()
            state?.let { action(it) }
        }

    /**
     * Does not block, and returns null until the load has completed.
     */
    fun getStateSync(): NotificationState? = state
}
