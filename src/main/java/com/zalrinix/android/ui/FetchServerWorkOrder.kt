/*
 * Fetches one work order by running the get_work_order tool on the IO dispatcher, passing the
 * given case id as order_id.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fetchServerWorkOrder(normalizedCaseId: String): JSONObject {
    return withContext(Dispatchers.IO) {
        DbManager.executeWorkOrderTool(
            "get_work_order",
            JSONObject().put("order_id", normalizedCaseId)
        )
    }
}
