/*
 * Sealed states for the legal check: loading, needing consent to a manifest, failed, or done.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.compliance.ComplianceManager

/** 协议校验状态。 */
sealed interface LegalGateState {
    data object Loading : LegalGateState
    /**
     * Carries the compliance manifest that the consent step works from.
     */
    data class NeedConsent(val manifest: ComplianceManager.Manifest) : LegalGateState
    data class Failed(val message: String) : LegalGateState
    data object Done : LegalGateState
}
