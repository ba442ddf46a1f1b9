/*
 * Stand-in for the Topaz client's store platforms (see TopazClient.kt).
 */
package com.localytics.android

enum class SupportedPlatforms {
    GOOGLE
}
