/*
 * Wraps runAuthRequest in a Runnable so a login or register request can be handed to a Thread.
 * SettingsDialogContent builds one from inputs it has already copied and starts it on a daemon
 * thread. Every constructor value goes to runAuthRequest unchanged and in the same order.
 */
package com.zalrinix.android.ui

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState

/**
 * Packs runAuthRequest into a Runnable so it can be posted, for example to a Handler.
 */
class AuthRequestRunnable(
    val mode: String,
    val context: Context,
    val phone: String,
    val password: String,
    val code: String,
    val name: String,
    val handler: Handler,
    val model: ChatViewModel,
    val authBusyDelegate: MutableState<Boolean>,
    val authPasswordDelegate: MutableState<String>,
    val loggedInDelegate: MutableState<Boolean>,
    val loggedUserDelegate: MutableState<String?>,
    val authStatusDelegate: MutableState<String>
) : Runnable {
    /**
     * Runs the request on whichever thread calls run. runAuthRequest itself sends all state writes
     * back through handler.
     */
    override fun run() = runAuthRequest(
        mode,
        context,
        phone,
        password,
        code,
        name,
        handler,
        model,
        authBusyDelegate,
        authPasswordDelegate,
        loggedInDelegate,
        loggedUserDelegate,
        authStatusDelegate
    )
}
