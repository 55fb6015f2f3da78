/*
 * Runs DbManager.beginCorrelationRound on the IO dispatcher, so callers suspend rather than block.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun beginCorrelation(): Boolean {
    return withContext(Dispatchers.IO) {
        DbManager.beginCorrelationRound()
    }
}
