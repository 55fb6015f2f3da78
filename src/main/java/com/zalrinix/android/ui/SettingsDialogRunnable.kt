package com.zalrinix.android.ui

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState

/**
 * Packs settingsDialogAction into a Runnable so it can be posted, for example to a Handler.
 */
class SettingsDialogRunnable(
    val text0: String,
    val context: Context,
    val text1: String,
    val text2: String,
    val text3: String,
    val text4: String,
    val handler: Handler,
    val model: ChatViewModel,
    val state0: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>
) : Runnable {
    /**
     * Argument order matters: text0 comes before context, and text1 to text4 follow it.
     */
    override fun run() = settingsDialogAction(
        text0,
        context,
        text1,
        text2,
        text3,
        text4,
        handler,
        model,
        state0,
        state1,
        state2,
        state3,
        state4
    )
}
