/*
 * Tests EventManager's listener chain and Logger's message formatting. Listeners are asked in
 * registration order until one returns true, and unregister takes a class and removes its
 * instances. Logger tags each line with the caller's simple class name, whether given an instance
 * or a Class, and appends a throwable's stack trace after the message.
 */
package com.eldatec.libs.core

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    private val heard = mutableListOf<String>()

    private open inner class Recorder(private val name: String, private val handles: Boolean) : EventListener {
        override fun onEventReceived(event: Any): Boolean {
            heard += "$name:$event"
            return handles
        }
    }

    private inner class Handler : Recorder("handler", true)

    @Test
    fun eventManagerStopsAtTheListenerThatHandlesTheEvent() {
        val events = EventManager.get()
        events.register(Recorder("first", false))
        events.register(Handler())
        events.register(Recorder("last", false))

        events.fire("a")
        events.unregister(Handler::class.java)
        events.fire("b")
        events.unregister(Recorder::class.java)
        events.fire("c")

        /**
         * "a" stops at the handler, so last never hears it; with the handler gone "b" reaches both
         * recorders, and "c" reaches nobody.
         */
        assertEquals(listOf("first:a", "handler:a", "first:b", "last:b"), heard)
    }

    @Test
    fun loggerTagsByCallerClassAndFormatsItsArguments() {
        Logger.log(this, "count %d of %s", 3, "x")
        Logger.warn(CoreTest::class.java, "plain 100%")
        Logger.warn(this, "failed", IllegalStateException("boom"))
        Logger.log(this, null)
        Logger.warn(this, IllegalArgumentException("bad"))

        val lines = ShadowLog.getLogsForTag("CoreTest")
        // Without arguments the text is not formatted, so the percent sign survives; a null
        // message is logged as "null".
        assertEquals(listOf("count 3 of x", "plain 100%", "null"), listOf(lines[0].msg, lines[1].msg, lines[3].msg))
        // log writes at DEBUG and warn at WARN, with or without a throwable.
        assertEquals(listOf(Log.DEBUG, Log.WARN, Log.WARN, Log.DEBUG, Log.WARN), lines.map { it.type })
        assertTrue(lines[2].msg.startsWith("failed\njava.lang.IllegalStateException: boom"))
        // A throwable given alone supplies its own message as the text before its trace.
        assertTrue(lines[4].msg.startsWith("bad\njava.lang.IllegalArgumentException: bad"))
    }
}
