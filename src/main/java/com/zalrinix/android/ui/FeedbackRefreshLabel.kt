/*
 * Renders a label inside a Row whose text follows a shared loading flag.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FeedbackRefreshLabel(
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading loading.value here recomposes the label whenever its owner changes the flag.
        Text(if (loading.value) "刷新中…" else "刷新")
    }
}
