/*
 * Receiverless label "永久注销账号" in the default text color, unlike the error-tinted button.
 */
package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogDeleteAccountText: @Composable () -> Unit = { Text("永久注销账号") }
