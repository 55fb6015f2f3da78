/*
 * A first launch with no consent stored shows the consent gate with the server's document
 * versions.
 */
package com.zalrinix.android

import org.junit.Test

class LaunchTest : AppTest() {
    @Test fun launchShowsConsentGateWithServerVersions() {
        launch()
        waitFor("当前生效版本：隐私政策 2026-09-16 / 用户服务协议 2026-09-16")
        waitFor("同意并继续")
    }
}
