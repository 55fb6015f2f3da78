package com.zalrinix.android.ui

/** 快捷流程卡 */
internal data class QuickCard(val icon: String, val title: String, val subtitle: String, val toolName: String)
