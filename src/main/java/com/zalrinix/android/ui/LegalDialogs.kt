/*
 * Shows the privacy consent dialog and the legal-text viewer that opens over it.
 * PrivacyConsentGate keeps two checkbox flags and a selected document in remembered state. Its
 * agree button stays disabled until both flags are set, and choosing a document composes
 * LegalDocumentDialog for it. LegalDocumentDialog fetches the text from ComplianceManager in a
 * coroutine keyed on the document, moves its state from Loading to Loaded or Failed, and renders
 * whichever state is current. Closing the viewer clears the selection, which removes the viewer
 * from composition.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrinix.android.compliance.ComplianceManager

private val agreeButtonLabel: @Composable RowScope.() -> Unit = { Text("同意并继续") }

private val declineButtonLabel: @Composable RowScope.() -> Unit = { Text("不同意并退出") }

private val welcomeTitle: @Composable () -> Unit = { Text("欢迎使用查维维") }

private val viewPrivacyPolicyLabel: @Composable RowScope.() -> Unit = { Text("查看《隐私政策》") }

private val viewUserAgreementLabel: @Composable RowScope.() -> Unit = { Text("查看《用户服务协议》") }

private val viewPermissionsListLabel: @Composable RowScope.() -> Unit = { Text("查看权限、SDK与外部服务清单") }

private val haveReadLabel: @Composable RowScope.() -> Unit = { Text("我已阅读") }

@Composable
fun PrivacyConsentGate(
    manifest: ComplianceManager.Manifest,
    onAgree: () -> Unit,
    onDecline: () -> Unit,
) {
    // Both flags start unchecked. The remember call keeps them across recompositions but not
    // across a rebuild of the composition, so a recreated gate starts with both boxes cleared
    // again.
    var privacyChecked by remember { mutableStateOf(false) }
    var termsChecked by remember { mutableStateOf(false) }
    // Null means no viewer is open. Setting a Document makes the let block at the end of this
    // function compose LegalDocumentDialog for it.
    var selectedDocument by remember { mutableStateOf<ComplianceManager.Document?>(null) }
    // onDismissRequest is empty, so back presses and outside taps cannot close the gate. The
    // confirm button is enabled only while privacyChecked and termsChecked are both true, so the
    // user must tick both boxes or use the decline button.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onAgree, enabled = privacyChecked && termsChecked) {
                Text("同意并继续")
            }
        },
        dismissButton = { TextButton(onClick = onDecline) { Text("不同意并退出") } },
        title = { Text("隐私政策与用户协议") },
        text = {
            Column {
                Text(
                    "为了向你展示当前生效的协议，应用会先向服务器取回协议版本与正文（这一步不发送任何账号或设备标识）。" +
                        "在登录、读取设备诊断信息前，请阅读并选择是否同意。不同意将退出应用。",
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
                Spacer(Modifier.height(6.dp))
                // The versions shown come straight from the manifest argument. LegalGate passes
                // this same manifest object to ComplianceManager.accept when agree is tapped.
                Text(
                    "当前生效版本：隐私政策 ${manifest.privacyVersion} / 用户服务协议 ${manifest.termsVersion}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(10.dp))
                // Each reading button only sets selectedDocument. Opening a document is not
                // required before the checkboxes can be ticked.
                TextButton(onClick = { selectedDocument = ComplianceManager.Document.PRIVACY }) {
                    Text("阅读《隐私政策》")
                }
                TextButton(onClick = { selectedDocument = ComplianceManager.Document.TERMS }) {
                    Text("阅读《用户服务协议》")
                }
                TextButton(onClick = { selectedDocument = ComplianceManager.Document.PERMISSIONS }) {
                    Text("阅读《App 权限说明》")
                }
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
                // The whole 48 dp row is toggleable with the checkbox role, so a tap on the label
                // also flips privacyChecked, and the row is exposed to accessibility as one
                // checkbox control.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .toggleable(
                            value = privacyChecked,
                            role = Role.Checkbox,
                            onValueChange = { privacyChecked = it }
                        )
                        .padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onCheckedChange is null, so the Checkbox handles no clicks itself. That
                    // leaves the row's toggleable as the only place that changes the flag.
                    Checkbox(checked = privacyChecked, onCheckedChange = null)
                    Text("我已阅读并同意《隐私政策》", Modifier.padding(start = 14.dp), fontSize = 13.sp)
                }
                // Same pattern as the privacy row, bound to termsChecked instead.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .toggleable(
                            value = termsChecked,
                            role = Role.Checkbox,
                            onValueChange = { termsChecked = it }
                        )
                        .padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked = termsChecked, onCheckedChange = null)
                    Text("我已阅读并同意《用户服务协议》", Modifier.padding(start = 14.dp), fontSize = 13.sp)
                }
            }
        }
    )

    // onDismiss sets the selection back to null, which drops the viewer from composition and
    // returns the user to the checkboxes.
    selectedDocument?.let { document ->
        LegalDocumentDialog(
            document = document,
            // 这里不因联网失败回退到 APK 内置文本，避免把
            // 可能过期的离线副本误当作服务器当前生效版本完成同意流程。
            allowBundledFallback = false,
            onDismiss = { selectedDocument = null }
        )
    }
}

@Composable
fun LegalDocumentDialog(
    document: ComplianceManager.Document,
    allowBundledFallback: Boolean = true,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keying remember on document throws away the previous state when a different document is
    // passed. Text from the prior document therefore never shows while the new one loads.
    var state by remember(document) { mutableStateOf<LegalDocumentState>(LegalDocumentState.Loading) }
    // The effect restarts whenever document changes, which cancels any fetch still running for the
    // previous document.
    LaunchedEffect(document) {
        state = LegalDocumentState.Loading
        try {
            // Any exception thrown by fetchDocument, network or otherwise, ends up in the catch
            // block below.
            val remote = ComplianceManager.fetchDocument(document)
            state = LegalDocumentState.Loaded(remote.content, remote.version, fromBundle = false)
        } catch (error: Exception) {
            // With fallback allowed, the bundled copy is tried next. If that read also throws, the
            // state carries the original fetch error's message, not the bundle error. For example,
            // a fetch error with a null message followed by a failing bundle read gives Failed
            // with the default text.
            state = if (allowBundledFallback) {
                runCatching {
                    // Bundled text gets an empty version and fromBundle = true. The renderer then
                    // shows the possibly-outdated warning instead of a version line.
                    LegalDocumentState.Loaded(
                        ComplianceManager.readBundledDocument(context, document),
                        version = "",
                        fromBundle = true
                    )
                }.getOrElse { LegalDocumentState.Failed(error.message ?: "无法获取协议正文") }
            } else {
                // Without fallback, the fetch error is surfaced directly. PrivacyConsentGate
                // always takes this path because it passes false.
                LegalDocumentState.Failed(error.message ?: "无法获取协议正文")
            }
        }
    }

    // Unlike the consent gate, this dialog calls onDismiss on a back press or an outside tap as
    // well as on the close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(document.title, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(520.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Copying state into a local val lets the branches smart-cast and read message,
                // version and content from one consistent value.
                when (val currentState = state) {
                    LegalDocumentState.Loading -> {
                        CircularProgressIndicator()
                        Text("正在获取当前生效的版本…", Modifier.padding(top = 12.dp), fontSize = 13.sp)
                    }
                    is LegalDocumentState.Failed -> {
                        Text(
                            "无法获取当前生效的协议正文：${currentState.message}",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 13.sp
                        )
                        Text(
                            "请检查网络后重试。为避免你同意到过期的版本，这里不会展示应用内置的旧副本。",
                            Modifier.padding(top = 8.dp),
                            fontSize = 12.sp
                        )
                    }
                    is LegalDocumentState.Loaded -> {
                        // The bundle warning takes precedence. A version line appears only for
                        // server text whose version is not blank, so a server response with a
                        // blank version shows the content alone.
                        if (currentState.fromBundle) {
                            Text(
                                "当前展示的是应用内置副本（取不到服务器上的版本），可能不是最新版本。",
                                Modifier.padding(bottom = 8.dp),
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.error
                            )
                        } else if (currentState.version.isNotBlank()) {
                            Text(
                                "版本 ${currentState.version}",
                                Modifier.padding(bottom = 8.dp),
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The column has a fixed 520 dp height with vertical scrolling, so long
                        // text scrolls inside the dialog rather than growing it.
                        Text(currentState.content, style = MaterialTheme.typography.bodySmall, lineHeight = 20.sp)
                    }
                }
            }
        }
    )
}
