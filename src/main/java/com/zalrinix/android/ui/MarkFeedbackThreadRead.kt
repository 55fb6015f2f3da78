/*
 * Marks one message of a thread as read and returns a Result, so failures reach the caller as
 * exceptions and not as JSON.
 */
package com.zalrinix.android.ui

import android.content.Context
import com.zalrinix.android.db.AuthManager
import org.json.JSONObject

suspend fun markFeedbackThreadRead(
    context: Context,
    thread: FeedbackThread,
    message: FeedbackMessage
): Result<JSONObject> =
    runCatching {
        AuthManager.markFeedbackRead(context, thread.id, message.id)
    }
