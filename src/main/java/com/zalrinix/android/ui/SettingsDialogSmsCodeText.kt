/*
 * Receiverless label lambda that shows "短信验证码" (SMS verification code).
 */
package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogSmsCodeText: @Composable () -> Unit = { Text("短信验证码") }
