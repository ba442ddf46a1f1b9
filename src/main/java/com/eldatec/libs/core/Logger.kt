package com.eldatec.libs.core

import android.util.Log
import java.util.Locale

/**
 * Writes the libraries' log lines to logcat, tagged with the caller's class name. The message is
 * formatted with all the arguments, and a throwable given as the last one also adds its stack trace.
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
        write(Log.WARN, caller, "%s", arrayOf(throwable.message, throwable))
    }

    private fun write(priority: Int, caller: Any?, message: String?, args: Array<out Any?>) {
        var text = if (message != null && args.isNotEmpty()) String.format(Locale.US, message, *args) else message.toString()
        (args.lastOrNull() as? Throwable)?.let { text += "\n" + Log.getStackTraceString(it) }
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
