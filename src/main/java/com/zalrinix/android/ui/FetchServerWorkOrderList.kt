/*
 * Requests at most 50 work orders through the list_work_orders tool.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager

import org.json.JSONObject

internal suspend fun fetchServerWorkOrderList(): JSONObject =
    DbManager.executeWorkOrderTool("list_work_orders", JSONObject().put("limit", 50))
