package com.zalrinix.android.ui

/** 待用户确认的工具调用 */
data class PendingToolConfirm(
    val toolName: String,
    val label: String,          // 给用户看的标题
    val plan: String,           // 给用户看的方案描述
)
