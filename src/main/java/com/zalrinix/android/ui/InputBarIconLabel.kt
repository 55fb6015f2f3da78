/*
 * Shows an icon string and a label as one small primary-coloured text joined by a single space, so
 * an icon "A" and a label "B" render as "A B".
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class InputBarIconLabel(private val icon: String, private val label: String) {
    @Composable
    operator fun invoke() {
        Text(
            "$icon $label",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
        )
    }
}
