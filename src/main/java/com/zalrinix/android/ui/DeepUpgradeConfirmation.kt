/*
 * Passes a pending deep upgrade's work order and confirmation IDs to DbManager, returning its
 * JSON.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager
import org.json.JSONObject

internal fun confirmDeepUpgrade(pending: PendingDeepUpgrade): JSONObject =
    DbManager.confirmDeepUpgrade(pending.workOrderId, pending.confirmationId)
