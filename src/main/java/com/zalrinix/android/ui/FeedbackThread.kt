package com.zalrinix.android.ui

/**
 * updatedAt is text, and unread is a count.
 */
data class FeedbackThread(
    val id: String,
    val subject: String,
    val status: String,
    val updatedAt: String,
    val unread: Int
)
