/*
 * Suspends while DbManager.connect runs with the given config on the IO dispatcher, returning its
 * JSON result unchanged.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun connectDbResult(config: DbManager.DbConfig): JSONObject {
    return withContext(Dispatchers.IO) {
        DbManager.connect(config)
    }
}
