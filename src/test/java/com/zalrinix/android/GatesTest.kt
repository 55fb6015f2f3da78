/*
 * Drives the launch gates through the running app: restoring a stored session, the consent gate
 * and its documents, the update gate in its optional, store and forced forms, failed update
 * checks, and the legal documents and filing status in settings. Each test first changes the
 * gateway's config with gateway.admin and then launches, so the app reads that config on start.
 * Reaching the chat input's placeholder marks that every gate has been passed; an activity that
 * finishes marks an exit.
 */
package com.zalrinix.android

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.zalrinix.android.db.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2, 3 (all but the full download) and 14: launch, consent gate, update gate, legal documents in settings. */
class GatesTest : AppTest() {
    /**
     * The chat input's placeholder; it is only visible once every gate has been passed.
     */
    private val chat = "描述故障或提问…"

    /**
     * onActivity runs its block before it returns, so found is already set when it is read; the !!
     * fails if no activity was delivered.
     */
    private fun ActivityScenario<MainActivity>.activity(): MainActivity {
        var found: MainActivity? = null
        onActivity { found = it }
        return found!!
    }

    /**
     * Waits up to 10 seconds for the activity to begin finishing, which is how a decline or exit
     * shows up.
     */
    private fun finishes(activity: MainActivity) = compose.waitUntil(10_000) { activity.isFinishing }

    @Test fun launchRestoresSessionAndAsksConsentForChangedVersionsThenDeclineEnds() {
        val first = enterApp()
        signUp(name = "张师傅")
        first.close()
        // A new privacy version no longer matches the consent stored at sign-up, so the next
        // launch has to ask again and show the new version.
        gateway.admin("config", """{"legal":{"privacyVersion":"2026-10-01"}}""")
        // The name shown after launch comes from storage, not from the sign-up still in memory.
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("chawuwei_name", "李师傅").commit()
        val activity = launch().activity()
        waitFor("当前生效版本：隐私政策 2026-10-01", substring = true)
        // userName must come from the value written to storage, not from the "张师傅" used at
        // sign-up.
        assertEquals("李师傅", AuthManager.userName)
        tap("不同意并退出")
        finishes(activity)
    }

    /**
     * Each link has to show the body text the server configured, and "同意并继续" stays disabled until
     * both boxes are ticked; one box is not enough.
     */
    @Test fun consentGateReadsServerDocumentsAndEntersOnlyWithBothBoxes() {
        gateway.admin("config", """{"legal":{"privacyVersion":"P-7","termsVersion":"T-9",
            "documents":{"privacy":"隐私正文 P-7","terms":"协议正文 T-9","permissions":"权限正文"}}}""")
        launch()
        waitFor("隐私政策与用户协议")
        waitFor("当前生效版本：隐私政策 P-7 / 用户服务协议 T-9")
        for ((link, body) in listOf("阅读《隐私政策》" to "隐私正文 P-7", "阅读《用户服务协议》" to "协议正文 T-9",
                "阅读《App 权限说明》" to "权限正文")) {
            tap(link)
            waitFor(body)
            tap("关闭")
        }
        val agree = compose.onNodeWithText("同意并继续")
        agree.assertIsNotEnabled()
        tap("我已阅读并同意《隐私政策》")
        agree.assertIsNotEnabled()
        tap("我已阅读并同意《用户服务协议》")
        agree.assertIsEnabled().performClick()
        waitFor(chat)
    }

    /**
     * With no manifest, the gate offers a retry and an exit. Once a consent has been stored, later
     * launches enter even while the manifest cannot be reached.
     */
    @Test fun unreachableManifestOffersRetryUntilAConsentIsStored() {
        gateway.admin("config", """{"legal":{"manifestAvailable":false}}""")
        val first = launch()
        waitFor("无法获取协议")
        waitFor("退出 App")
        gateway.admin("config", """{"legal":{"manifestAvailable":true}}""")
        tap("重新获取")
        acceptConsent()
        waitFor(chat)
        first.close()
        // Consent stored for the current versions: no gate.
        val second = launch()
        waitFor(chat)
        second.close()
        // Manifest unreachable again, but a consent is stored.
        gateway.admin("config", """{"legal":{"manifestAvailable":false}}""")
        launch()
        waitFor(chat)
    }

    /**
     * After the optional update is skipped, a later launch whose update check fails still enters,
     * since this version is supported.
     */
    @Test fun optionalUpdateIsSkippedAndAFailedCheckOfASupportedVersionEnters() {
        gateway.admin("config", """{"update":{"release":"optional"}}""")
        val first = launch()
        acceptConsent()
        waitFor("立即更新")
        tap("稍后更新")
        waitFor(chat)
        first.close()
        gateway.admin("config", """{"update":{"checkFails":true}}""")
        launch()
        waitFor(chat)
    }

    /**
     * The button has to open exactly the configured https store link with ACTION_VIEW, and the
     * activity finishes afterwards.
     */
    @Test fun storeUpdateOpensItsHttpsLinkAndFinishes() {
        gateway.admin("config", """{"update":{"release":"store"}}""")
        val activity = launch().activity()
        acceptConsent()
        tap("前往应用商店")
        finishes(activity)
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://store.example/apps/repair-assistant", opened.dataString)
    }

    /**
     * After a forced update has been seen, a failed check no longer lets the app in: it blocks
     * with "必须更新", again on the next launch, and only a successful re-check with no release
     * enters.
     */
    @Test fun forcedUpdateAndAFailedCheckOfAnUnsupportedVersionBlockWithRetryAndExit() {
        gateway.admin("config", """{"update":{"release":"forced"}}""")
        val first = launch()
        acceptConsent()
        waitFor("当前版本已停止支持，完成更新后才能进入。")
        compose.onNodeWithText("稍后更新").assertDoesNotExist()
        first.close()
        gateway.admin("config", """{"update":{"checkFails":true}}""")
        val second = launch()
        val activity = second.activity()
        waitFor("必须更新")
        tap("退出应用")
        finishes(activity)
        second.close()
        launch()
        waitFor("必须更新")
        gateway.admin("config", """{"update":{"checkFails":false,"release":"none"}}""")
        tap("重新检查")
        waitFor(chat)
    }

    /**
     * With the privacy document withheld, settings falls back to the bundled copy and shows a
     * warning, while the filing number still comes from the server. The user agreement shows
     * version 2026-09-16.
     */
    @Test fun settingsShowsBundledDocumentWithWarningAndServerFilingStatus() {
        gateway.admin("config", """{"legal":{"documents":{"privacy":false}},
            "filingStatus":{"appFilingNumber":{"kind":"number","display":"京ICP备1234号-9A"}}}""")
        enterApp()
        compose.onNodeWithContentDescription("设置").performClick()
        waitFor("隐私政策")
        compose.onNodeWithText("隐私政策").performScrollTo().performClick()
        waitFor("当前展示的是应用内置副本（取不到服务器上的版本），可能不是最新版本。")
        waitFor("App 备案：京ICP备1234号-9A", substring = true)
        tap("关闭")
        compose.onNodeWithText("用户协议").performScrollTo().performClick()
        waitFor("版本 2026-09-16")
    }
}
