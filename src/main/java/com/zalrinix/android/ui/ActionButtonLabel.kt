/*
 * Renders a fixed string as a 12 sp caption. The RowScope receiver means it is invoked inside a
 * row-scoped lambda, such as a button's content.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ActionButtonLabel(private val label: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(label, fontSize = 12.sp)
    }
}
