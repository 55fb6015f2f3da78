/*
 * Shows the logged-in user's name as one padded line in the theme's primary colour. There is no
 * RowScope receiver, so it can be called from any composable.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LoggedUserLabel(private val loggedUser: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // A null value falls back to "用户". Long names stay on one line and end in an ellipsis
        // instead of wrapping.
        Text(loggedUser.value ?: "用户", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
