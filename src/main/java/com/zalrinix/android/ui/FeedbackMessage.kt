package com.zalrinix.android.ui

/**
 * Visible only in this file; createdAt is text, so sorting compares strings.
 */
private data class FeedbackMessage(
    val id: String,
    val fromAdmin: Boolean,
    val body: String,
    val createdAt: String
)
