package com.eldatec.libs.core

/**
 * Receives the events fired through [EventManager].
 */
interface EventListener {

    /**
     * @return true when this listener handled the event, which stops it from reaching the
     * listeners registered after this one
     */
    fun onEventReceived(event: Any): Boolean
}
