/*
 * Stand-in for Play services' task (see GoogleApiAvailability.kt). It is created completed, and its
 * listeners run on the main thread, as Play services runs them.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(val result: T?, val exception: Exception?) {

    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
