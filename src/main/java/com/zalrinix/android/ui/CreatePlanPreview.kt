/*
 * Bundles two display lines with a quota-known flag and remaining count.
 */
package com.zalrinix.android.ui

internal data class CreatePlanPreview(
    val referenceLine: String,
    val quotaLine: String,
    val quotaKnown: Boolean,
    val remaining: Int
)
