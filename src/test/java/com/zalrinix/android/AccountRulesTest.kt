/*
 * Tests account rules below the job level by driving AuthManager, DbManager and ComplianceManager
 * directly and checking stored files, preferences and listener calls. Each test starts from
 * restoreApp, which restores the settings and session and stores the current consent. The
 * logout-queue test reads and rewrites AuthManager's encrypted queue file to set up and check its
 * contents. It switches the gateway to an unreachable address to force failures. The last two
 * tests turn server JSON into the exact Chinese summary and product texts.
 */
package com.zalrinix.android

import android.content.Context
import com.zalrinix.android.compliance.ComplianceManager
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.db.DbManager
import com.zalrinix.android.security.SecureLocalStorage
import com.zalrinix.android.ui.membershipSummaryText
import com.zalrinix.android.ui.paymentProductLabel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Rules under the account jobs that the job tests do not reach: owner ids, the pending-logout queue, settings texts. */
class AccountRulesTest : AppTest() {
    /**
     * Encrypted file in which AuthManager keeps session tokens still to be revoked; the tests read
     * and seed it directly.
     */
    private val queueFile = "pending_session_revocation.enc"

    /**
     * Decodes the queue as a JSON array of strings; it throws if the file is missing rather than
     * returning an empty list.
     */
    private fun queue(): List<String> =
        JSONArray(String(SecureLocalStorage.read(context, queueFile)!!)).let { a -> (0 until a.length()).map(a::getString) }

    private fun writeQueue(tokens: List<String>) =
        assertTrue(SecureLocalStorage.write(context, queueFile, JSONArray(tokens).toString().toByteArray()))

    /**
     * Points the gateway at loopback port 9 so later calls fail to connect; DbManager.restore
     * brings back the stored config.
     */
    private fun offline() {
        DbManager.config = DbManager.DbConfig("http://127.0.0.1:9")
    }

    /** The app's start without its screens: settings restored and the current consent stored. */
    @Before fun restoreApp() {
        DbManager.restore(context)
        AuthManager.restore(context)
        ComplianceManager.accept(context, ComplianceManager.Manifest("2026-09-16", "2026-09-16"))
    }

    /**
     * A stored owner id that is not numeric makes restore drop the whole session, including the
     * token file; a numeric id is accepted after trimming its spaces.
     */
    @Test fun sessionBelongsToANumericOwnerOnly() {
        val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        SecureLocalStorage.write(context, "auth_session_token.enc", "stored-session-token".toByteArray())
        prefs.edit().putString("chawuwei_user_id", "张师傅").putString("chawuwei_name", "张师傅").commit()
        AuthManager.restore(context)
        assertFalse(AuthManager.isLoggedIn)
        assertNull(AuthManager.userName)
        assertFalse(SecureLocalStorage.exists(context, "auth_session_token.enc"))

        SecureLocalStorage.write(context, "auth_session_token.enc", "stored-session-token".toByteArray())
        prefs.edit().putString("chawuwei_user_id", " 42 ").putString("chawuwei_name", "张师傅").commit()
        AuthManager.restore(context)
        assertEquals("42", AuthManager.userId)
        assertEquals("张师傅", AuthManager.userName)

        // Listeners hear of a new owner and of the sign-out, not of the same owner signing in again.
        val owners = mutableListOf<String?>()
        // Records every owner change: a new id on sign-in, null on sign-out.
        val listener: (String?) -> Unit = { owners += it }
        AuthManager.addOwnerListener(listener)
        try {
            // signUp reports the new owner once; logging in again as that owner reports nothing,
            // and beginLogout reports null, giving exactly [id, null].
            val id = signUp().getJSONObject("user").get("id").toString()
            assertTrue(AuthManager.login(context, "13800000001", "secret123").optBoolean("ok"))
            AuthManager.beginLogout(context)
            assertEquals(listOf(id, null), owners)
        } finally {
            AuthManager.removeOwnerListener(listener)
        }
    }

    @Test fun pendingLogoutQueueIsBoundedAndRotates() {
        val tokens = (1..9).map { "revocation-token-$it" }
        // Ten entries: one too short to be kept, then nine tokens, of which only the first eight
        // fit the queue.
        writeQueue(listOf("too-short") + tokens)
        // Three go per retry; the gateway does not know them (401), which counts as revoked.
        assertTrue(AuthManager.retryPendingLogout(context)!!.serverRevoked)
        // Trace: kept tokens[0..7], the first three revoked, leaving tokens[3..7].
        assertEquals(tokens.subList(3, 8), queue()) // at most eight kept, the short one dropped

        offline()
        // Offline, the next three (tokens[3], [4], [5]) fail and move to the back behind tokens[6]
        // and [7].
        val failed = AuthManager.retryPendingLogout(context)!!
        assertFalse(failed.serverRevoked)
        assertTrue(failed.message.endsWith("已加密保存撤销待办，将在下次进入应用后重试"))
        assertEquals(listOf(tokens[6], tokens[7], tokens[3], tokens[4], tokens[5]), queue())

        // A full queue keeps its entries; the new revocation is reported as not kept.
        DbManager.restore(context)
        writeQueue(tokens.take(8))
        signUp()
        val pending = AuthManager.beginLogout(context)
        offline()
        // With the queue already holding eight, the failed revocation cannot be queued, and the
        // message says so.
        assertTrue(AuthManager.logout(context, pending).message.endsWith("撤销待办未能持久化，请保持应用开启并在联网后重试"))
        assertEquals(tokens.take(8), queue())
    }

    @Test fun membershipSummaryLines() {
        // The first case shows an empty subscriptionEnd falling back to periodEnd, shown only as
        // its date part.
        fun summary(json: String) = membershipSummaryText(JSONObject(json))
        assertEquals(
            "专业套餐 · 有效期至 2026-12-31 · 维修数据库可直接查询\n套餐本期剩余工单 7 张",
            summary("""{"tier":"professional","subscriptionEnd":"","periodEnd":"2026-12-31T08:00:00Z","sources":{"subscription":{"remaining":7}}}"""),
        )
        // A year 9999 is the server's "no end", never shown as a date.
        assertEquals("专业套餐 · 维修数据库可直接查询", summary("""{"tier":"professional","subscriptionEnd":"9999-12-31T00:00:00Z"}"""))
        assertEquals(
            "单次工单剩余 2 张，须在 2027-01-15 前开始使用\n注册体验工单剩余 1 张",
            summary("""{"sources":{"ticket":{"remaining":2,"periodEnd":"2027-01-15T00:00:00Z"},"trial":{"remaining":1,"periodEnd":"infinity"}}}"""),
        )
        // A free tier with work-order units left adds a line; with zero units left that line is
        // left out.
        assertEquals("当前未开通专业会员\n可用专业维修工单 4 张", summary("""{"tier":"free","workOrderUnits":{"remaining":4}}"""))
        assertEquals("当前未开通专业会员", summary("""{"tier":"free","workOrderUnits":{"remaining":0}}"""))
    }

    @Test fun productLabels() {
        // priceMinor is in fen, so 990 shows as ¥9.90. For a ticket, membershipDays is the
        // start-by window and quotaPeriodCount does not appear.
        fun label(json: String) = paymentProductLabel(JSONObject(json))
        assertEquals(
            "单次工单包 · ¥9.90 · 5 张工单（90 天内开始使用）",
            label("""{"name":"单次工单包","kind":"ticket","priceMinor":990,"membershipDays":90,"professionalCaseQuota":5,"quotaPeriodCount":3}"""),
        )
        // 365 days over 12 periods is shown as every 30 days, 10 tickets, 12 periods.
        assertEquals(
            "专业年卡 · ¥199.00 / 365 天 · 每 30 天 10 张 × 12 期",
            label("""{"name":"专业年卡","kind":"subscription","priceMinor":19900,"membershipDays":365,"professionalCaseQuota":10,"quotaPeriodCount":12}"""),
        )
        // A period count below one counts as one period.
        assertEquals(
            "专业月卡 · ¥19.90 / 30 天 · 10 张工单",
            label("""{"name":"专业月卡","kind":"subscription","priceMinor":1990,"membershipDays":30,"professionalCaseQuota":10,"quotaPeriodCount":0}"""),
        )
    }
}
