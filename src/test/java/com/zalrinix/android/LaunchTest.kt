package com.zalrinix.android

import org.junit.Test

class LaunchTest : AppTest() {
    @Test fun launchShowsConsentGateWithServerVersions() {
        launch()
        waitFor("当前生效版本", substring = true)
        waitFor("同意并继续")
    }

    @Test fun signedUpUserShowsOnChatScreen() {
        enterApp()
        signUp(name = "张师傅")
        waitFor("张师傅", substring = true)
    }
}
