/*
 * Exercises a feedback thread from the chat screen end to end: creating it with the field length
 * limits, an admin reply marked as read, late answers arriving after the user has left the thread,
 * closing the thread, and a failed refresh. Admin actions and server state go through
 * gateway.admin, and thread() reads back the first thread the server holds. signalGateway freezes
 * and thaws the gateway's process so that requests can be held open while the UI moves on.
 */
package com.zalrinix.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 30: feedback threads from the chat screen's "联系管理员". */
class FeedbackTest : AppTest() {
    /**
     * Targets a field by the text it shows, its label or placeholder, so the same name works
     * before and after text is typed.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    /**
     * Reads the server's view of the thread rather than the UI, so subject and read state are
     * checked where they are stored.
     */
    private fun thread(): JSONObject = JSONObject(gateway.admin("state")).getJSONArray("threads").getJSONObject(0)

    /** Pauses ("STOP") or resumes ("CONT") the gateway replacement, so the app's requests wait on it. */
    private fun signalGateway(signal: String) =
        ProcessHandle.current().children().forEach { ProcessBuilder("kill", "-$signal", "${it.pid()}").start().waitFor() }

    @Test fun feedbackThreadIsCreatedReadRepliedClosedAndAFailedLoadKeepsTheList() {
        enterApp()
        compose.onNodeWithContentDescription("联系管理员").performClick()
        waitFor("请先在「设置」里登录", substring = true)
        tap("关闭")
        signUp()

        compose.onNodeWithContentDescription("联系管理员").performClick()
        waitFor("还没有反馈", substring = true)
        tap("新建反馈")
        type("描述", "打开就报错")
        // 121 characters is one over the 120 limit, so the subject stays empty and submit stays
        // disabled.
        type("主题", "x".repeat(121))               // over 120: the edit is dropped
        compose.onNodeWithText("提交反馈").assertIsNotEnabled()
        type("主题", "无法连接服务器")
        // The description already holds "打开就报错", 5 characters, so adding 3996 more would make
        // 4001, over 4000; that input is dropped and the text stays short.
        type("描述", "y".repeat(3996))              // would pass 4000: dropped
        compose.onNodeWithText("提交反馈").assertIsEnabled().performClick()
        waitFor("打开就报错")
        waitFor("等待管理员回复")
        assertEquals("无法连接服务器", thread().getString("subject"))

        val id = thread().getString("id")
        val adminMessage = JSONObject(gateway.admin("feedback/$id/reply", """{"body":"请重启路由器"}"""))
            .getJSONObject("message").getString("id")
        tap("返回")
        waitFor("1 条新回复", substring = true)
        tap("无法连接服务器")
        waitFor("请重启路由器")
        // Opening the thread has to move the server's read marker up to the admin's message, which
        // is matched by its id.
        compose.waitUntil(10_000) { thread().optString("readThrough") == adminMessage }
        // Answers that come back after their thread was left do not open it again: the reload
        // after a reply, and the fetch of a thread opened from the list.
        fun leaveWhileTheGatewayWaits(action: () -> Unit) {
            // While the gateway is stopped the request hangs; the user leaves, the gateway is
            // resumed, and the list screen's "刷新" shows that the list is back. The sleep gives the
            // delayed answer time to arrive, and the reply field must still be absent, which shows
            // the thread was not reopened.
            signalGateway("STOP")
            action()
            tap("返回")
            signalGateway("CONT")
            waitFor("刷新")
            Thread.sleep(500)
            compose.waitForIdle()
            compose.onNodeWithText("继续补充").assertDoesNotExist()
        }
        leaveWhileTheGatewayWaits { type("继续补充", "重启后好了"); tap("发送") }
        leaveWhileTheGatewayWaits { tap("无法连接服务器"); waitFor("继续补充") }
        tap("无法连接服务器")
        waitFor("重启后好了")

        gateway.admin("feedback/$id/status", """{"status":"closed"}""")
        tap("返回")
        waitFor("已关闭")
        // A closed thread shows no unread-reply badge.
        assertEquals(0, compose.onAllNodesWithText("条新回复", substring = true).fetchSemanticsNodes().size)
        tap("无法连接服务器")
        waitFor("该反馈已关闭，如有新问题请新建一条反馈。")
        compose.onNodeWithText("继续补充").assertDoesNotExist()

        tap("返回")
        waitFor("已关闭")
        // With the gateway closed, refresh fails with an error mark, but the list that was already
        // loaded, and its thread, stays on screen.
        gateway.close()
        tap("刷新")
        waitFor("❌", substring = true)
        compose.onNodeWithText("无法连接服务器").assertExists()
    }
}
