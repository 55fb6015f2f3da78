/*
 * Receiverless label "密码（至少 6 位）" stating a six-character minimum; the text itself checks no
 * input.
 */
package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogPasswordText: @Composable () -> Unit = { Text("密码（至少 6 位）") }
