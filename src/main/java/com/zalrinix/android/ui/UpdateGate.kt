/*
 * Blocks app startup on an update check, and renders one of four screens (checking, update offer,
 * installing, failure) from a single UpdateGateState value. check() runs when the gate enters
 * composition. A null result, or a failure while manager.knownUnsupported() is false, calls
 * manager.enterRunning() and then onReady(); a found update moves the state to Available. Starting
 * an install sets Installing and runs manager.install in the composition's coroutine scope, and
 * any exception it throws moves the state to Failed. Every exit toward the app calls
 * enterRunning() before onReady().
 */
package com.zalrinix.android.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrinix.android.update.AndroidUpdateManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun UpdateGate(activity: Activity, manager: AndroidUpdateManager, onReady: () -> Unit) {
    // State is remembered, so it survives recomposition. It starts again at Checking only when the
    // gate leaves and re-enters composition.
    var state by remember { mutableStateOf<UpdateGateState>(UpdateGateState.Checking) }
    val scope = rememberCoroutineScope()
    // Sets Checking first, so a rerun always shows the spinner even if an earlier state was
    // displayed.
    suspend fun check() {
        state = UpdateGateState.Checking
        try {
            val update = manager.checkUpdate()
            if (update == null) {
                manager.enterRunning()
                onReady()
            } else {
                state = UpdateGateState.Available(update)
            }
        } catch (e: CancellationException) {
            // The gate left composition: not a failed check.
            throw e
        } catch (e: Exception) {
            // A failed check only blocks startup when this version is known to be unsupported.
            if (manager.knownUnsupported()) {
                // The true flag puts the failure screen in forced mode, which offers retry and
                // exit but no skip.
                state = UpdateGateState.Failed(e.message ?: "更新检查失败", true)
            } else {
                manager.enterRunning()
                onReady()
            }
        }
    }
    // The Unit key runs the check once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { check() }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (val current = state) {
                UpdateGateState.Checking -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text("正在启动前检查更新…")
                }
                is UpdateGateState.Available -> {
                    val info = current.update
                    Text(info.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("V${info.versionName}")
                    if (info.description.isNotBlank()) Text(info.description, modifier = Modifier.padding(top = 12.dp))
                    // Shows at most 12 changelog lines. A list of 20 entries displays the first
                    // 12, and an empty list adds nothing.
                    info.changelog.take(12).forEach { Text("• $it", modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) }
                    Spacer(Modifier.height(20.dp))
                    // The state switches to Installing before the coroutine starts, so the
                    // Available branch and its buttons leave the screen at once.
                    Button(onClick = {
                        state = UpdateGateState.Installing(info)
                        scope.launch {
                            // Only a thrown exception changes the state here. A failed install
                            // inherits forceUpdate, so a forced update that fails cannot be
                            // skipped.
                            try { manager.install(activity, info) } catch (e: Exception) { state = UpdateGateState.Failed(e.message ?: "更新失败", info.forceUpdate) }
                        }
                    }) { Text(if (info.updateType == "store") "前往应用商店" else "立即更新") }
                    // A forced update hides the defer button and shows the unsupported-version
                    // notice instead.
                    if (!info.forceUpdate) {
                        OutlinedButton(onClick = { manager.enterRunning(); onReady() }, modifier = Modifier.padding(top = 8.dp)) { Text("稍后更新") }
                    } else {
                        Text("当前版本已停止支持，完成更新后才能进入。", modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
                    }
                }
                is UpdateGateState.Installing -> {
                    Text("正在准备 V${current.update.versionName}", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(16.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("下载、校验和系统安装均在进入首页前完成。", modifier = Modifier.padding(top = 12.dp))
                }
                is UpdateGateState.Failed -> {
                    Text(if (current.force) "必须更新" else "更新失败", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.error)
                    Text(current.message, modifier = Modifier.padding(vertical = 16.dp))
                    // In a non-forced failure the only action is skipping on to the app.
                    if (current.force) {
                        // Retry recreates the activity rather than calling check() again.
                        Button(onClick = { activity.recreate() }) { Text("重新检查") }
                        // enterExiting() is called before the task is finished and removed.
                        OutlinedButton(onClick = { manager.enterExiting(); activity.finishAndRemoveTask() }, modifier = Modifier.padding(top = 8.dp)) { Text("退出应用") }
                    }
                    else Button(onClick = { manager.enterRunning(); onReady() }) { Text("跳过继续") }
                }
            }
        }
    }
}
