package com.zalrinix.android.ui

/**
 * createdAt is text, so sorting compares strings.
 */
data class FeedbackMessage(
    val id: String,
    val fromAdmin: Boolean,
    val body: String,
    val createdAt: String
)
