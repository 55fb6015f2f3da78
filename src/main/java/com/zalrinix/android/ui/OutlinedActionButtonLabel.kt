/*
 * Renders a fixed string at 12 sp inside a RowScope. Its output is identical to
 * ActionButtonLabel's.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class OutlinedActionButtonLabel(private val label: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(label, fontSize = 12.sp)
    }
}
