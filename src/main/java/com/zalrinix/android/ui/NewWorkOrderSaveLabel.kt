/*
 * Shows 创建中… while saving is true and 确认创建 otherwise, and recomposes whenever the shared saving
 * state changes.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NewWorkOrderSaveLabel(private val saving: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (saving.value) "创建中…" else "确认创建")
    }
}
