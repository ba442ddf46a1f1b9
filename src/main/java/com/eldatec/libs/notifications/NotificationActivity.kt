package com.eldatec.libs.notifications

import android.app.Activity
import android.os.Bundle
import com.eldatec.libs.core.Logger

/**
 * The target of a notification opened with isTargetMain: it opens the app's launch activity with
 * the notification's extras, then finishes.
 */
class NotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            Logger.warn(this, "No launch activity for %s", packageName)
        } else {
            intent.extras?.let { launchIntent.putExtras(it) }
            startActivity(launchIntent)
        }
        finish()
    }
}
