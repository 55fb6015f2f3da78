package com.zalrinix.android.ui

/**
 * Visible only in this file; updatedAt is text, and unread is a count.
 */
private data class FeedbackThread(
    val id: String,
    val subject: String,
    val status: String,
    val updatedAt: String,
    val unread: Int
)
