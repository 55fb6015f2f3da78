/*
 * Wraps a fixed label string in a composable that shows it as plain Text.
 */
package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NewWorkOrderTextLabel(private val label: String) {
    @Composable
    operator fun invoke() { Text(label) }
}
