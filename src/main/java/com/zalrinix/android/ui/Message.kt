package com.zalrinix.android.ui

import org.json.JSONObject

/**
 * 一条消息。
 *
 * - role: 消息来源
 * - type: 这条消息的种类，默认 "text"
 * - data: 附带的结构化数据（可为空）
 * - toolName: 相关的工具名（可为空）
 */
data class Message(
    val id: Long,
    val role: String,
    val content: String = "",
    val type: String = "text",
    val data: JSONObject? = null,
    val toolName: String? = null,
    /** 模型的 reasoning_content（可为空） */
    val reasoningContent: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
