/*
 * Suspends on AuthManager.fetchMe and returns its result unchanged. Call it from a coroutine.
 */
package com.zalrinix.android.ui

import android.content.Context
import com.zalrinix.android.db.AuthManager

internal suspend fun fetchSettingsMe(context: Context) =
    AuthManager.fetchMe(context)
