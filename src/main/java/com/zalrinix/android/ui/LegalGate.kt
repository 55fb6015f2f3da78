/*
 * Decides at startup whether the user may pass the legal gate. A coroutine keyed on attempt
 * fetches the current manifest and checks the stored consent against it. Depending on the result,
 * the state moves to Done (after calling onReady), NeedConsent or Failed. The screen then renders
 * a spinner, an error view with retry and exit, or PrivacyConsentGate. Done draws nothing.
 */
package com.zalrinix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrinix.android.compliance.ComplianceManager
import kotlinx.coroutines.launch

private val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("重新获取") }

private val exitButtonLabel: @Composable RowScope.() -> Unit = { Text("退出") }

@Composable
fun LegalGate(
    onReady: () -> Unit,
    onDecline: () -> Unit
) {
    val context = LocalContext.current
    // The state is held with remember, so it is lost if the composition is rebuilt. The check then
    // runs again from Loading.
    var state by remember { mutableStateOf<LegalGateState>(LegalGateState.Loading) }
    // attempt serves only as the LaunchedEffect key. Each increment restarts the effect and
    // therefore the whole check.
    var attempt by remember { mutableStateOf(0) }

    LaunchedEffect(attempt) {
        // The filing-status refresh runs in a child coroutine, so the manifest fetch does not wait
        // for it. It is cancelled together with the effect when attempt changes.
        launch { ComplianceManager.refreshFilingStatus() }
        state = LegalGateState.Loading
        // The value of the try expression becomes the new state. onReady runs inside the effect
        // before Done is assigned.
        state = try {
            val manifest = ComplianceManager.fetchManifest()
            // Stored consent must match this specific manifest. If it does not, the user is asked
            // again, shown the fetched versions.
            if (ComplianceManager.hasConsentFor(context, manifest)) {
                onReady()
                LegalGateState.Done
            } else {
                LegalGateState.NeedConsent(manifest)
            }
        } catch (e: Exception) {
            // Manifest unavailable: let the user in if any consent was given before
            if (ComplianceManager.hasAnyConsent(context)) {
                onReady()
                LegalGateState.Done
            } else {
                // With no earlier consent to fall back on, the user stays on the retry screen
                // until a manifest is fetched.
                LegalGateState.Failed(e.message ?: "无法获取当前生效的协议版本")
            }
        }
    }

    when (val s = state) {
        LegalGateState.Loading -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text("正在获取当前生效的协议…")
            }
        }

        is LegalGateState.Failed -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "无法获取协议",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold
                )
                Text(s.message, modifier = Modifier.padding(vertical = 16.dp))
                Text("需要联网确认当前生效的隐私政策与用户服务协议后才能继续。")
                // Retry only increments attempt, which restarts the effect above.
                Button(
                    onClick = { attempt++ },
                    modifier = Modifier.padding(top = 20.dp)
                ) { Text("重新获取") }
                OutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.padding(top = 8.dp)
                ) { Text("退出 App") }
            }
        }

        is LegalGateState.NeedConsent -> {
            val manifest = s.manifest
            // On agree, consent for exactly this manifest is stored before onReady runs. The state
            // then moves to Done, so the dialog leaves composition.
            PrivacyConsentGate(
                manifest = manifest,
                onAgree = {
                    ComplianceManager.accept(context, manifest)
                    onReady()
                    state = LegalGateState.Done
                },
                onDecline = onDecline
            )
        }

        // Nothing is drawn here. What appears next is left to whatever the caller does in onReady.
        LegalGateState.Done -> Unit
    }
}
