/*
 * Checks three rules directly, without the UI: which server filing slots become display overrides,
 * when a stored consent counts for a legal manifest, and which update responses the update manager
 * rejects. Filing and consent use the public ComplianceManager calls; the private parseUpdate is
 * reached by reflection, so its failures arrive wrapped in InvocationTargetException and are
 * unwrapped before their code is compared.
 */
package com.zalrinix.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalrinix.android.compliance.ComplianceManager
import com.zalrinix.android.compliance.ComplianceManager.Manifest
import com.zalrinix.android.update.AndroidUpdateManager
import com.zalrinix.android.update.UpdateException
import com.zalrinix.android.update.UpdateInfo
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the gates rest on: filing status filters, consent matching, refused update contracts. */
@RunWith(RobolectricTestRunner::class)
class GateRulesTest {
    /**
     * Read on each access, so every test uses the application context of its own Robolectric run.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Builds one filing slot as the server sends it: a kind and a display string.
     */
    private fun slot(kind: String, display: String) = JSONObject().put("kind", kind).put("display", display)

    @Test fun filingStatusKeepsOnlyListedKindsWithPlainDisplays() {
        // Of these three, only the number, trimmed of its surrounding spaces, and the pending slot
        // show up in the result, under upper-case keys; the not-applicable slot is left out.
        val kept = JSONObject()
            .put("appFilingNumber", slot("number", " 京ICP备1号-1A "))
            .put("publicSecurityFilingNumber", slot("pending", "办理中"))
            .put("algorithmFilingNumber", slot("not-applicable", "not-applicable:law"))
        // Each slot here is left out: a revoked kind, a pending slot whose display is blank, and
        // an awaiting-filing kind. The result is an empty map, not a partial one.
        val dropped = JSONObject()
            .put("appFilingNumber", slot("revoked", "京ICP备1号-1A"))
            .put("publicSecurityFilingNumber", slot("pending", "  "))
            .put("algorithmFilingNumber", slot("awaiting-filing", "awaiting-filing:soon"))
        assertEquals(
            mapOf("APP_FILING_NUMBER" to "京ICP备1号-1A", "PUBLIC_SECURITY_FILING_NUMBER" to "办理中"),
            ComplianceManager.filingOverridesFrom(JSONObject().put("ok", true).put("filingStatus", kept))
        )
        assertEquals(emptyMap<String, String>(), ComplianceManager.filingOverridesFrom(JSONObject().put("ok", true).put("filingStatus", dropped)))
        // Without ok=true, or without filingStatus, nothing is taken.
        assertEquals(emptyMap<String, String>(), ComplianceManager.filingOverridesFrom(JSONObject().put("filingStatus", kept)))
        assertEquals(emptyMap<String, String>(), ComplianceManager.filingOverridesFrom(JSONObject().put("ok", true)))
    }

    /**
     * A consent matches only when both the privacy and the terms version are equal to those of the
     * manifest; changing either one fails.
     */
    @Test fun consentCountsOnlyForTheExactVersionsOfACompleteRecord() {
        val current = Manifest("P1", "T1")
        assertFalse(ComplianceManager.hasConsentFor(context, current))
        ComplianceManager.accept(context, current)
        assertTrue(ComplianceManager.hasConsentFor(context, current))
        assertFalse(ComplianceManager.hasConsentFor(context, Manifest("P2", "T1")))
        assertFalse(ComplianceManager.hasConsentFor(context, Manifest("P1", "T2")))
        // A record without its acceptance time counts as none.
        context.getSharedPreferences("legal_consent", Context.MODE_PRIVATE).edit().remove("accepted_at").commit()
        assertFalse(ComplianceManager.hasConsentFor(context, current))
    }

    @Test fun incompleteUpdateContractsAreRefused() {
        // parseUpdate is private, so it is made accessible and called by reflection.
        val parse = AndroidUpdateManager::class.java.getDeclaredMethod("parseUpdate", JSONObject::class.java)
            .apply { isAccessible = true }
        val manager = AndroidUpdateManager(context)
        // Returns a fresh, valid store contract on every call, so each refused case below changes
        // exactly one field and its rejection can only come from that field.
        fun contract() = JSONObject().put("has_update", true).put("update_type", "store").put("version_code", 36)
            .put("assignment_token", "asg_1").put("store", JSONObject().put("url", "https://store.example/app"))
        // 36 is accepted and 35 is refused as not newer, so the build's own version code lies
        // between those two values.
        assertEquals(36L, (parse.invoke(manager, contract()) as UpdateInfo).versionCode)
        val refused = listOf(
            contract().put("version_code", 35),               // not newer than this build
            contract().put("assignment_token", " "),          // no assignment token
            contract().put("store", JSONObject()),            // store update without its link
            contract().put("update_type", "full")             // full update without a package
        )
        for (data in refused) {
            // Reflection wraps what parseUpdate throws; targetException recovers the
            // UpdateException, and every refused case has to carry UPDATE_001.
            val error = assertThrows(InvocationTargetException::class.java) { parse.invoke(manager, data) }.targetException
            assertEquals("UPDATE_001", (error as UpdateException).updateCode)
        }
    }
}
