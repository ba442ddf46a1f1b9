package com.eldatec.libs.remoteconfig

/**
 * Hears each update of the [RemoteConfig]: it starts, then it finishes with new data, fails, or
 * turns out unnecessary because the data did not change.
 */
interface UpdateListener {

    fun onUpdateStarted()

    fun onUpdateFinished()

    fun onUpdateFailed()

    fun onUpdateUnnecessary()
}
