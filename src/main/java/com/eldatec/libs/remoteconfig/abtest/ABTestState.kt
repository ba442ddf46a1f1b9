/*
 * Keeps the A/B tests of the last final config and stores the whole state as JSON under one
 * SharedPreferences key, using ABTestManager's Gson both ways. load falls back to a new, empty
 * state when nothing was saved or the JSON parses to null, so it never returns null.
 */
package com.eldatec.libs.remoteconfig.abtest

import android.content.Context

/**
 * The A/B test assignments of the last config that had tests, kept in SharedPreferences.
 */
class ABTestState {
    var tests: List<ABTest> = emptyList()
        private set

    fun handleFinalConfig(config: ABTestConfig) {
        // toList copies the list, so later changes to the config's collection do not reach this
        // state or what save writes.
        tests = config.tests.toList()
    }

    companion object {
        private const val PREFS = "com.eldatec.libs.abtest.ABTestState"
        private const val KEY_STATE = "state"

        @JvmStatic
        fun save(context: Context, state: ABTestState) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_STATE, ABTestManager.GSON.toJson(state))
                    .apply()
        }

        @JvmStatic
        fun load(context: Context): ABTestState {
            val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_STATE, null)
            return json?.let { ABTestManager.GSON.fromJson(it, ABTestState::class.java) } ?: ABTestState()
        }
    }
}
