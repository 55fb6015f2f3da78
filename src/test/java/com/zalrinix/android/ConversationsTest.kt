package com.zalrinix.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.ui.ChatSessionStore
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 22: conversations from the chat screen, kept per account in the encrypted archive. */
class ConversationsTest : AppTest() {
    @Test fun conversationsAreKeptPerAccountAcrossRestartsAndAccountSwitches() {
        val first = enterApp()
        tap("🆕 新会话")
        send("匿名时的问题")
        // Signed out, the question is answered by the sign-in prompt only.
        waitFor(signInPrompt, substring = true)

        // Signing up switches to the new account's own, still empty archive.
        signUp("13800000021", name = "甲")
        waitGone(signInPrompt)
        tap("🆕 新会话")
        send("甲的第一个问题")
        waitFor("收到：「甲的第一个问题」", substring = true)
        tap("🆕 新会话")
        waitFor("新会话 2")
        waitGone("甲的第一个问题")
        openList()
        tap("新会话 1")
        waitFor("甲的第一个问题")
        openList()
        compose.onNodeWithContentDescription("删除 新会话 2").performClick()
        waitGone("新会话 2")
        tap("关闭")

        // On disk the archive is the account's encrypted file, with no plain text in it.
        val archive = File(context.noBackupFilesDir, ChatSessionStore.fileName(AuthManager.userId) + ".enc")
        assertFalse(archive.readBytes().toString(Charsets.UTF_8).contains("甲的第一个问题"))

        first.recreate()
        waitFor("甲的第一个问题")
        first.close()
        launch()
        waitFor("甲的第一个问题")

        signUp("13800000022", name = "乙")
        waitGone("甲的第一个问题")
        waitFor("维修助手")
        AuthManager.login(context, "13800000021", "secret123")
        waitFor("甲的第一个问题")

        // Signed out: the anonymous archive; deleting its only conversation opens a new one.
        AuthManager.beginLogout(context)
        waitFor(signInPrompt, substring = true)
        openList()
        compose.onNodeWithContentDescription("删除 新会话 1").performClick()
        waitFor("新会话 2")
        tap("关闭")
        waitGone(signInPrompt)
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    private val signInPrompt = "🔐 请先登录后再使用。"

    private fun openList() = compose.onNodeWithContentDescription("会话列表").performClick()

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
}
