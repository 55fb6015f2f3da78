/*
 * RowScope content lambda reading "权限、SDK 与外部服务清单" (list of permissions, SDKs and external
 * services).
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogPermissionsListButton: @Composable RowScope.() -> Unit = {
    Text("权限、SDK 与外部服务清单")
}
