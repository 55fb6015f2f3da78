/*
 * Drives the settings dialog with Compose test actions and checks the results both on screen and
 * in the GatewayProcess admin view. SettingsDialogUser holds the steps every test repeats: opening
 * the dialog, filling a field by its label, pressing a button once it appears, and reading gateway
 * state, the account and logged requests as JSON. AccountTest builds on enterApp and signUp from
 * AppTest, so each test starts past the consent gate with its own gateway. Most tests mix UI
 * presses with direct AuthManager, ComplianceManager or DbManager calls, which set up or break a
 * precondition before the assertions.
 */
package com.zalrinix.android

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalrinix.android.compliance.ComplianceManager
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.db.DbManager
import com.zalrinix.android.ui.ChatSessionStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The settings dialog as a user reaches it: from the chat screen, against the gateway replacement. */
abstract class SettingsDialogUser : AppTest() {
    /**
     * Taps the gear by its content description, then waits for the login section heading, so later
     * type and press calls find the dialog already composed.
     */
    protected fun openSettings() {
        compose.onNodeWithContentDescription("设置").performClick()
        waitFor("用户登录（与电脑端同步）")
    }

    /** Types into the settings field labelled [label]. */
    protected fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    /** Taps a button of the settings body, scrolling it into view first. */
    protected fun press(text: String) {
        // Waiting first matters because some buttons appear only after an earlier asynchronous
        // step. The click goes to the node that has both the text and a click action, so a plain
        // label with the same text is never hit.
        waitFor(text)
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }

    /**
     * Parsed fresh on each call, so every read reflects the server side as it is at that moment.
     */
    protected fun state(): JSONObject = JSONObject(gateway.admin("state"))

    /**
     * Each test has its own gateway, so the first entry is the account that this test registered.
     */
    protected fun account(): JSONObject = state().getJSONArray("accounts").getJSONObject(0)

    /**
     * Tests count these entries to show whether a UI action actually reached the server.
     */
    protected fun requests(path: String): JSONArray = JSONObject(gateway.admin("requests?path=$path")).getJSONArray("requests")

    /** Waits for [condition] while the main looper runs (work that hops to it arrives only then). */
    protected fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
}

/** Jobs 4 to 8 and 11 to 13: the account parts of the settings dialog. */
class AccountTest : SettingsDialogUser() {
    /**
     * A single number is reused by every test; each gateway starts empty, so the reuse never meets
     * an existing account.
     */
    private val phone = "13900000004"

    /** This account's encrypted chat archive. */
    private fun archive() = File(context.noBackupFilesDir, ChatSessionStore.fileName(AuthManager.userId) + ".enc")

    @Test fun registerWithSmsCodeAndCooldown() {
        enterApp()
        openSettings()
        press("没有账号？去注册")
        type("手机号", phone)
        type("密码", "secret123")
        press("获取验证码")
        waitFor("验证码已发送")
        // The countdown label shows that the client started its own timer after the first code was
        // sent.
        waitFor("60s")
        // The countdown ends on the app's clock while the server's 60 s have not passed: its
        // too-soon answer starts the countdown again.
        compose.mainClock.advanceTimeBy(61_000)
        press("获取验证码")
        waitFor("❌ 验证码发送太频繁", substring = true)
        waitFor("60s")
        // The code is read back from the gateway's SMS log, so the test does not depend on how the
        // gateway makes codes.
        type("邮箱验证码", JSONObject(gateway.admin("sms?phone=$phone")).getString("latest"))
        type("昵称（选填）", "王师傅")
        press("注册")
        waitFor("✅ 登录成功，欢迎 王师傅")
        waitFor("已登录：王师傅")
        assertTrue(AuthManager.isLoggedIn)
        // Registration stores the consent versions that the app accepted, and they must equal the
        // manifest the gateway served.
        val consent = account().getJSONObject("consent")
        assertEquals("2026-09-16", consent.getString("privacyVersion"))
        assertEquals("2026-09-16", consent.getString("termsVersion"))
        // Two code requests reached the server: the first one and the too-soon one. So once the
        // clock was advanced, the client's own cooldown no longer held back the second press.
        assertEquals(2, requests("/v1/auth/register/code").length())
    }

    @Test fun logInRefusesWrongPasswordAndMissingConsent() {
        enterApp()
        signUp(phone, "secret123", "李师傅")
        // With the session ended, the dialog opens on the login form instead of the account view.
        AuthManager.beginLogout(context)
        openSettings()
        type("手机号", phone)
        type("密码", "wrong-pass")
        press("登录")
        waitFor("❌ 手机号或密码错误")
        // The stored versions are kept before they are withdrawn, so the same consent can be put
        // back further down.
        val consent = ComplianceManager.storedConsent(context)!!
        ComplianceManager.withdrawLocal(context)
        // With local consent gone, the app refuses before it contacts the server, and the request
        // count at the end confirms this.
        press("登录")
        waitFor("❌ 请先在应用内阅读并同意当前版本的协议")
        ComplianceManager.accept(context, ComplianceManager.Manifest(consent.privacyVersion, consent.termsVersion))
        type("密码", "secret123")
        press("登录")
        waitFor("✅ 登录成功，欢迎 李师傅")
        waitFor("已登录：李师傅")
        // The refusal for the missing consent sent nothing.
        assertEquals(2, requests("/v1/auth/login").length())
    }

    @Test fun logOutRevokesTheSessionOrQueuesTheRevocation() {
        val scenario = enterApp()
        signUp(phone)
        openSettings()
        press("退出登录")
        waitFor("手机号")
        waitFor("✅ 已退出登录，服务端会话已撤销")
        // Zero active tokens on the account shows that the server revoked the session token.
        assertEquals(0, account().getInt("activeTokens"))

        // Signs in again directly through AuthManager and closes the dialog, so reopening it shows
        // the logged-in state.
        AuthManager.login(context, phone, "secret123")
        tap("完成")
        openSettings()
        // The token is captured before logout so that the queue file can be searched for it
        // afterwards.
        val token = AuthManager.token!!
        // An unreachable gateway forces the revocation into the local queue instead of the server.
        DbManager.config = DbManager.DbConfig("http://127.0.0.1:9") // the server cannot be reached
        press("退出登录")
        waitFor("手机号")
        assertFalse(AuthManager.isLoggedIn)
        waitFor("已加密保存撤销待办", substring = true)
        val queue = File(context.noBackupFilesDir, "pending_session_revocation.enc")
        // ISO-8859-1 maps each byte to one char, so a token stored as plain text would appear as a
        // substring of the file.
        assertFalse(String(queue.readBytes(), Charsets.ISO_8859_1).contains(token))
        // The server still counts the token because the revocation never arrived.
        assertEquals(1, account().getInt("activeTokens"))
        // A new start restores the gateway setting; the stored consent passes the gate and the
        // queued revocation is sent.
        scenario.recreate()
        // until keeps the main looper running, which lets the queued revocation sent after the
        // restart reach the gateway and the file be removed.
        until { account().getInt("activeTokens") == 0 }
        until { !queue.exists() }
    }

    @Test fun membershipAndCreditComeFromTheAccountsQuota() {
        enterApp()
        signUp(phone)
        // Creating a work order through DbManager uses up quota, so the dialog and the chat screen
        // show lowered figures.
        assertTrue(DbManager.createWorkOrder(JSONObject().put("symptom", "不开机")).optBoolean("ok"))
        openSettings()
        // Matched by substring because the deadline text that follows is not fixed.
        waitFor("注册体验工单剩余 2 张，须在 ", substring = true)
        tap("完成")
        waitFor("剩余额度 67%")
    }

    @Test fun aiProviderChoiceIsKeptAndSent() {
        val scenario = enterApp()
        signUp(phone)
        openSettings()
        waitFor("AI 模型（两家都按工单额度计）")
        waitFor("DeepSeek（默认）")
        press("通义千问")
        tap("完成")
        // Recreating the activity checks that the choice outlives a restart and is not only held
        // in memory.
        scenario.recreate()
        waitFor("描述故障或提问…")
        compose.onNode(hasSetTextAction()).performTextInput("你好")
        compose.onNodeWithContentDescription("发送").performClick()
        // The reply is finished once the send button is back and at least one AI request has been
        // logged.
        until {
            compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() &&
                requests("/v1/ai/chat/completions").length() > 0
        }
        val ai = requests("/v1/ai/chat/completions")
        // Every logged AI request must name the chosen provider, both in the gateway's record and
        // in the body the app sent.
        for (i in 0 until ai.length()) {
            assertEquals("qwen", ai.getJSONObject(i).getString("aiProvider"))
            assertEquals("qwen", ai.getJSONObject(i).getJSONObject("body").getString("provider"))
        }
    }

    @Test fun exportSharesTheAccountJson() {
        enterApp()
        signUp(phone)
        openSettings()
        press("导出我的账号数据")
        waitFor("✅ 账号数据已生成，请选择保存位置")
        // Robolectric's shadow records started activities; the next one must be the share chooser.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("保存或发送账号数据", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The wrapped share intent carries the export inline as JSON text, not as a file.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", share.type)
        val export = JSONObject(share.getStringExtra(Intent.EXTRA_TEXT)!!)
        assertEquals(phone, export.getJSONObject("account").getString("phone"))
    }

    @Test fun withdrawingConsentEndsTheSessionAndClearsTheArchive() {
        enterApp()
        signUp(phone)
        // Starting a new session makes the app write this account's encrypted archive, which the
        // withdrawal must later delete.
        tap("🆕 新会话")
        val archive = archive()
        until { archive.exists() }
        openSettings()
        press("撤回所有隐私同意")
        waitFor("撤回授权")
        tap("确定")
        // The consent gate reappearing shows that the app went back to its first screen.
        waitFor("同意并继续")
        assertFalse(AuthManager.isLoggedIn)
        assertFalse(archive.exists())
        val account = account()
        assertTrue(account.isNull("consent"))
        // Index 0 is the acceptance made before signup, so the withdrawal is the second log entry.
        assertEquals("withdraw", account.getJSONArray("consentLog").getJSONObject(1).getString("action"))
        assertEquals(0, account.getInt("activeTokens"))
    }

    @Test fun deletingTheAccountNeedsThePassword() {
        enterApp()
        signUp(phone, "secret123")
        tap("🆕 新会话")
        val archive = archive()
        until { archive.exists() }
        openSettings()
        press("删除账号和维修记录")
        waitFor("注销账号")
        compose.onNode(hasSetTextAction() and hasText("请输入密码确认")).performTextInput("wrong-pass")
        tap("确认注销")
        // A wrong password leaves both the account and the session in place.
        waitFor("❌ 密码错误，账号没有删除")
        assertTrue(AuthManager.isLoggedIn)
        press("删除账号和维修记录")
        compose.onNode(hasSetTextAction() and hasText("请输入密码确认")).performTextInput("secret123")
        tap("确认注销")
        waitFor("同意并继续")
        assertFalse(AuthManager.isLoggedIn)
        assertFalse(archive.exists())
        // The gateway holds no accounts afterwards, and no local consent remains either.
        assertEquals(0, state().getJSONArray("accounts").length())
        assertNull(ComplianceManager.storedConsent(context))
    }
}
