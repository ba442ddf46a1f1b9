package com.eldatec.libs.core

import android.util.Log
import java.util.Locale

/**
 * Writes the libraries' log lines to logcat, tagged with the caller's class name. A throwable
 * given as the last argument is logged with its stack trace instead of being formatted.
 */
object Logger {

    private const val TAG = "EldatecLibs"

    /**
     * True when debug lines reach logcat, so callers can skip building costly messages.
     */
    @JvmStatic
    fun isEnabled(): Boolean = Log.isLoggable(TAG, Log.DEBUG)

    @JvmStatic
    fun log(caller: Any?, message: String?, vararg args: Any?) {
        write(Log.DEBUG, caller, message, args)
    }

    @JvmStatic
    fun warn(caller: Any?, message: String?, vararg args: Any?) {
        write(Log.WARN, caller, message, args)
    }

    @JvmStatic
    fun warn(caller: Any?, throwable: Throwable) {
        write(Log.WARN, caller, throwable.message, arrayOf(throwable))
    }

    private fun write(priority: Int, caller: Any?, message: String?, args: Array<out Any?>) {
        val throwable = args.lastOrNull() as? Throwable
        val formatArgs = if (throwable != null) args.copyOf(args.size - 1) else args
        var text = if (message != null && formatArgs.isNotEmpty()) String.format(Locale.US, message, *formatArgs) else message.toString()
        if (throwable != null) {
            text += "\n" + Log.getStackTraceString(throwable)
        }
        Log.println(priority, tag(caller), text)
    }

    private fun tag(caller: Any?): String {
        val cls = when (caller) {
            null -> return TAG
            is Class<*> -> caller
            else -> caller.javaClass
        }
        return cls.name.substringAfterLast('.')
    }
}
