package com.eldatec.libs.monitoring

import android.content.Context
import android.os.SystemClock
import com.eldatec.libs.core.Logger

/**
 * Tracks the app's foreground session: when it starts and how long it lasts.
 */
class Monitoring private constructor(private val isDebug: Boolean) {

    private var sessionStart = 0L

    class Builder internal constructor() {
        private var isDebug = false

        fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        /**
         * The built monitoring replaces the active one.
         */
        fun build(): Monitoring {
            return Monitoring(isDebug).also { active = it }
        }
    }

    companion object {
        private var active: Monitoring? = null

        /**
         * The context is not kept: monitoring needs nothing from it yet.
         */
        @JvmStatic
        fun init(@Suppress("UNUSED_PARAMETER") context: Context): Builder = Builder()

        @JvmStatic
        @Synchronized
        fun onStart() {
            val monitoring = active ?: return
            monitoring.sessionStart = SystemClock.elapsedRealtime()
            if (monitoring.isDebug) {
                Logger.log(monitoring, "Foreground session started")
            }
        }

        @JvmStatic
        @Synchronized
        fun onStop() {
            val monitoring = active ?: return
            if (monitoring.sessionStart == 0L) return
            Logger.log(monitoring, "Foreground session ended after %d ms",
                    SystemClock.elapsedRealtime() - monitoring.sessionStart)
            monitoring.sessionStart = 0L
        }
    }
}
