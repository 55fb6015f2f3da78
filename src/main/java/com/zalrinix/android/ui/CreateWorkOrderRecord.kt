/*
 * Suspends while DbManager.createWorkOrder handles the payload on the IO dispatcher, handing back
 * its JSON result as is.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun createWorkOrderRecord(payload: JSONObject): JSONObject {
    return withContext(Dispatchers.IO) {
        DbManager.createWorkOrder(payload)
    }
}
