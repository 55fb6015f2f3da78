/*
 * Holds one chat thread; createdAt defaults to wall-clock milliseconds at construction, and other
 * defaults give a plain, unlinked chat.
 */
package com.zalrinix.android.ui

data class Conversation(
    val id: Long,
    val title: String,
    val messages: List<Message> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val isWorkOrder: Boolean = false, // 标记是否为工单对话
    val isCompleted: Boolean = false, // 标记工单是否已完成
    val serverOrderId: String? = null // 关联的服务端工单 ID
)
