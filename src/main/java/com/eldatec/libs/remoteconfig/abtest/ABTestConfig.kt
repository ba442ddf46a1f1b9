package com.eldatec.libs.remoteconfig.abtest

/**
 * The "TFGABTests" remote config value.
 */
class ABTestConfig {
    var tests: List<ABTest> = emptyList()

    fun hasTests(): Boolean = tests.isNotEmpty()
}
