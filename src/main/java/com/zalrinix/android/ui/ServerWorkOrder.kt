package com.zalrinix.android.ui

/** 服务端工单行 */
data class ServerWorkOrder(
    val id: String,
    val status: String = "open",
    val deviceType: String = "",
    val brandModel: String = "",
    val boardNo: String = "",
    val symptom: String = "",
    val conclusion: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
)
