package com.zalrinix.android.ui

/** 待用户确认的升级 */
data class PendingDeepUpgrade(
    val workOrderId: String,
    val confirmationId: String,
    val requiredUnits: Int,
    val message: String,
)
