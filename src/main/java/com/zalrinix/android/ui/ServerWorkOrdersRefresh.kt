/*
 * Fetches the server work-order list on the IO dispatcher, then updates the model's state only if
 * the session owner is unchanged; both outcomes clear the loading flag.
 */
package com.zalrinix.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshServerWorkOrders(
    ownerAtStart: String?,
    model: ChatViewModel
) {
    val response = withContext(Dispatchers.IO) { fetchServerWorkOrderList() }
    // Drop the result if the session owner changed while the request was in flight
    if (ownerAtStart != model.sessionOwnerId) return
    val orders = response.optJSONObject("data")?.optJSONArray("orders")
    if (response.optBoolean("ok") && orders != null) {
        val parsed = ArrayList<ServerWorkOrder>(orders.length())
        for (index in 0 until orders.length()) {
            // Entries that are not JSON objects, or for which serverWorkOrderFromJson yields null,
            // are skipped, so parsed may be shorter than orders.
            orders.optJSONObject(index)?.let(model::serverWorkOrderFromJson)?.let(parsed::add)
        }
        model.state = model.state.copy(
            serverWorkOrders = parsed,
            serverWorkOrdersLoading = false,
            serverWorkOrdersError = null
        )
    } else {
        // Error text prefers a non-blank message, then error, then the fixed fallback when error
        // is absent.
        model.state = model.state.copy(
            serverWorkOrdersLoading = false,
            serverWorkOrdersError = response.optString("message", "")
                .ifBlank { response.optString("error", "服务端工单加载失败") }
        )
    }
}
