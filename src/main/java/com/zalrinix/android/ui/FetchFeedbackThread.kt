/*
 * Fetches one feedback thread by its id and turns any thrown failure into an error JSON.
 */
package com.zalrinix.android.ui

import android.content.Context
import com.zalrinix.android.db.AuthManager
import org.json.JSONObject

suspend fun fetchFeedbackThread(context: Context, thread: FeedbackThread): JSONObject =
    runCatching {
        AuthManager.fetchFeedbackThread(context, thread.id)
    }.getOrElse {
        JSONObject().put("ok", false).put("message", "网络异常，请稍后再试")
    }
