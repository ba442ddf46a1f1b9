/*
 * Holds one A/B test assignment whose version, group and state drive three derived flags. Empty
 * group or state strings fall back to "undef" and "default". Two tests are equal when their names
 * match, whatever their version, group or state.
 */
package com.eldatec.libs.remoteconfig.abtest

class ABTest {
    var version = 0
    var name = ""

    var group: String = "undef"
        set (value: String) {
            field = if (value.isEmpty()) "undef" else value
        }

    var state: String = "default"
        set (value) {
            field = if (value.isEmpty()) "default" else value
        }

    /**
     * Version 0, the default, counts as joined; only a negative version such as -1 does not.
     */
    val isJoined: Boolean
        get() = this.version >= 0

    val isFinished: Boolean
        get() = "finished" == this.state

    val isTrackable: Boolean
        get() = "noanalytics" != this.state && !this.isFinished

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val test = other as ABTest
        return this.name == test.name
    }

    override fun hashCode(): Int {
        return this.name.hashCode()
    }

    override fun toString(): String {
        return "" + this.name + "{" + this.version + "/" + this.group + "/" + this.state + "}"
    }
}
