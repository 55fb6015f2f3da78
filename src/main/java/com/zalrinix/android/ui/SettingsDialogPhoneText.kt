/*
 * Receiverless label lambda that shows "手机号" (phone number).
 */
package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogPhoneText: @Composable () -> Unit = { Text("手机号") }
