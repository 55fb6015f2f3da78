package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level private values are file-scoped, so these names never clash with those in
 * LegalDialogs.kt.
 */
private val lambda1: @Composable RowScope.() -> Unit = { Text("重新获取") }

private val lambda2: @Composable RowScope.() -> Unit = { Text("退出") }
