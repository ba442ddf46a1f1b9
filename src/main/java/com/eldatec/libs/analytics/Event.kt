/*
 * Holds an event name, its string parameters and a uniqueness flag.
 */
package com.eldatec.libs.analytics

data class Event(val name: String, val params: Map<String, String>, val unique: Boolean)
