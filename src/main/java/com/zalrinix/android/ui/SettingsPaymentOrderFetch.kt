/*
 * Reads the order id from shared state when called, passes it to AuthManager.fetchPaymentOrder,
 * and returns that result unchanged from a coroutine.
 */
package com.zalrinix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalrinix.android.db.AuthManager

internal suspend fun fetchSettingsPaymentOrder(
    context: Context,
    paymentOrderId: MutableState<String>
) = AuthManager.fetchPaymentOrder(context, paymentOrderId.value)
