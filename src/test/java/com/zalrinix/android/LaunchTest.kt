package com.zalrinix.android

import org.junit.Test

class LaunchTest : AppTest() {
    @Test fun launchShowsConsentGateWithServerVersions() {
        launch()
        waitFor("当前生效版本", substring = true)
        waitFor("同意并继续")
    }
}
