package com.eldatec.libs.notifications

/**
 * Implemented by the app to name its current version. A notification built for another version is
 * not displayed. The state creates it by class name, so it needs a no-argument constructor.
 */
interface AppVersionIdentifier {

    val appVersion: String?
}
