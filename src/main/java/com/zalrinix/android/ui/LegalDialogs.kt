package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val lambda1: @Composable RowScope.() -> Unit = { Text("同意并继续") }

private val lambda2: @Composable RowScope.() -> Unit = { Text("不同意并退出") }

/**
 * Unlike the button labels here, this has no RowScope receiver, so it only fits a slot taking a
 * plain composable, not button content.
 */
private val lambda3: @Composable () -> Unit = { Text("欢迎使用查维维") }

private val lambda4: @Composable RowScope.() -> Unit = { Text("查看《隐私政策》") }

private val lambda5: @Composable RowScope.() -> Unit = { Text("查看《用户服务协议》") }

private val lambda6: @Composable RowScope.() -> Unit = { Text("查看权限、SDK与外部服务清单") }

private val lambda7: @Composable RowScope.() -> Unit = { Text("我已阅读") }
