/*
 * Exception that carries a work order id, a confirmation id and the required units, along with its
 * message.
 */
package com.zalrinix.android.ai

class DeepUpgradeRequiredException(
    val workOrderId: String,
    val confirmationId: String,
    val requiredUnits: Int,
    override val message: String,
) : Exception(message)
