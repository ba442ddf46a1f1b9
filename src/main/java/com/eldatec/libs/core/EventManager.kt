package com.eldatec.libs.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands events synchronously to its listeners, in the order they registered.
 */
class EventManager private constructor() {

    private val listeners = CopyOnWriteArrayList<EventListener>()

    fun register(listener: EventListener) {
        listeners.add(listener)
    }

    /**
     * Removes every listener of exactly this class.
     */
    fun unregister(listenerClass: Class<out EventListener>) {
        listeners.removeIf { it.javaClass == listenerClass }
    }

    fun fire(event: Any) {
        for (listener in listeners) {
            if (listener.onEventReceived(event)) {
                return
            }
        }
    }

    companion object {
        private val INSTANCE = EventManager()

        @JvmStatic
        fun get(): EventManager = INSTANCE
    }
}
