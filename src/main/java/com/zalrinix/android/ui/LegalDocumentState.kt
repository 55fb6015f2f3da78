/*
 * Sealed load states for a document (loading, failed with a message, or loaded), so a `when` over
 * them can be exhaustive.
 */
package com.zalrinix.android.ui

sealed interface LegalDocumentState {
    data object Loading : LegalDocumentState
    data class Failed(val message: String) : LegalDocumentState
    data class Loaded(
        val content: String,
        val version: String,
        val fromBundle: Boolean
    ) : LegalDocumentState
}
