package com.zalrinix.android.ui

import com.zalrinix.android.db.AuthManager

import org.json.JSONObject

/**
 * The result comes straight from AuthManager.fetchMe with the app context.
 */
internal suspend fun ChatViewModel.fetchCurrentUser(): JSONObject = AuthManager.fetchMe(app)
