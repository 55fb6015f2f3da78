/*
 * Starts the app by restoring stored database and sign-in state, then shows a chain of full-screen
 * gates: the legal consent screen, then the update check, and only after both report ready, the
 * chat screen with an optional settings dialog. Three remembered flags decide which stage is
 * composed. Withdrawing consent in settings clears the consent flag, which sends the user back to
 * the first gate.
 */
package com.zalrinix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.db.DbManager
import com.zalrinix.android.ui.ChatScreen
import com.zalrinix.android.ui.ChatViewModel
import com.zalrinix.android.ui.LegalGate
import com.zalrinix.android.ui.SettingsDialog
import com.zalrinix.android.ui.UpdateGate
import com.zalrinix.android.ui.theme.RepairAssistantTheme
import com.zalrinix.android.update.AndroidUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restore any persisted credentials
        DbManager.restore(applicationContext)
        // Restore persisted auth session
        AuthManager.restore(applicationContext)

        // Created once per onCreate, outside composition, so recompositions hand the same instance
        // to UpdateGate.
        val updateManager = AndroidUpdateManager(applicationContext)

        setContent {
            RepairAssistantTheme {
                // Plain remember keeps these flags only for this composition, so when the activity
                // is recreated (for example on rotation) all three reset to false and both gates
                // show again.
                var showSettings by remember { mutableStateOf(false) }
                var consented by remember { mutableStateOf(false) }
                var updatesComplete by remember { mutableStateOf(false) }

                // Once consent is given, retry any logout that is still pending.
                LaunchedEffect(consented) {
                    // The effect restarts every time consented changes, so the retry runs on first
                    // acceptance and again after a withdrawal followed by a new acceptance. A
                    // false value does nothing.
                    if (consented) {
                        withContext(Dispatchers.IO) {
                            // Runs on the IO dispatcher so the retry does not block the main
                            // thread.
                            AuthManager.retryPendingLogout(applicationContext)
                        }
                    }
                }

                // The if/else chain composes exactly one stage, so a later stage never appears
                // until the flags of all earlier stages are true.
                if (!consented) {
                    // Full-screen consent gate — blocks everything until user accepts
                    LegalGate(
                        onReady   = { consented = true },
                        onDecline = { finishAndRemoveTask() }
                    )
                } else if (!updatesComplete) {
                    // Update check shown as a full-screen gate until it reports completion.
                    UpdateGate(
                        activity    = this@MainActivity,
                        manager     = updateManager,
                        onReady     = { updatesComplete = true }
                    )
                } else {
                    ChatScreen(onSettingsClick = { showSettings = true })
                    if (showSettings) {
                        // Taken from the activity's view model store, so the same instance
                        // survives closing and reopening the dialog.
                        val vm: ChatViewModel = viewModel()
                        SettingsDialog(
                            viewModel = vm,
                            onDismiss = { showSettings = false },
                            onConsentWithdrawn = {
                                // After sign-out the user must accept the legal terms again.
                                consented      = false
                                showSettings = false
                            }
                        )
                    }
                }
            }
        }
    }
}
