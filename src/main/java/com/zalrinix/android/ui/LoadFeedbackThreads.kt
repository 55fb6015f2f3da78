/*
 * Loads the feedback thread list and maps any thrown exception to an ok=false JSON carrying a
 * network-error message.
 */
package com.zalrinix.android.ui

import android.content.Context
import com.zalrinix.android.db.AuthManager
import org.json.JSONObject

suspend fun loadFeedbackThreads(context: Context): JSONObject =
    runCatching {
        AuthManager.listFeedbackThreads(context)
    }.getOrElse {
        JSONObject().put("ok", false).put("message", "网络异常，请稍后再试")
    }
