/*
 * Checks ChatSessionStore's rules directly under Robolectric: owner-scoped encrypted archives,
 * clear and activate, migration of plaintext archives, and the caps on conversations and messages.
 * Archives are written and inspected through SecureLocalStorage under the names the store derives
 * with fileName. The last test builds a ChatViewModel in its own ViewModelStore only to check how
 * serverWorkOrderFromJson normalises gateway rows.
 */
package com.zalrinix.android.ui

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.security.SecureLocalStorage
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules under the conversation and work-order jobs: ChatSessionStore and serverWorkOrderFromJson. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds a conversation whose messages have ids 1 to messages, all from the user.
     */
    private fun conv(id: Long, messages: Int = 1) =
        Conversation(id, "会话 $id", (1..messages).map { Message(id = it.toLong(), role = "user", content = "问题 $it") })

    /**
     * The name SecureLocalStorage holds an owner's archive under: the store's file name with
     * ".enc" appended.
     */
    private fun encryptedName(owner: String?) = ChatSessionStore.fileName(owner) + ".enc"

    @Test fun ownerChecksKeepEachArchiveToItsOwner() {
        ChatSessionStore.save(context, "42", listOf(conv(1)), 1L)
        // An owner id with surrounding spaces finds the same archive, and a null owner loads
        // nothing.
        assertEquals(1L, ChatSessionStore.load(context, " 42 ")?.second)
        assertNull(ChatSessionStore.load(context, null))
        // An owner id with an inner space is rejected outright.
        assertThrows(IllegalArgumentException::class.java) { ChatSessionStore.fileName("4 2") }

        // Owner 42's archive placed under owner 43's name is not read, nor overwritten by 43's saves.
        val archive42 = SecureLocalStorage.read(context, encryptedName("42"))!!
        // Copies 42's encrypted bytes under 43's name to show that the archive itself records its
        // owner.
        SecureLocalStorage.write(context, encryptedName("43"), archive42)
        assertNull(ChatSessionStore.load(context, "43"))
        ChatSessionStore.save(context, "43", listOf(conv(7)), 7L)
        // 43's save left the copied bytes untouched.
        assertArrayEquals(archive42, SecureLocalStorage.read(context, encryptedName("43")))

        // A cleared archive stays closed to save and load until the owner is activated again.
        assertTrue(ChatSessionStore.clear(context, "42"))
        ChatSessionStore.save(context, "42", listOf(conv(2)), 2L)
        assertNull(ChatSessionStore.load(context, "42"))
        // activate reopens the cleared owner, so the next save and load go through.
        ChatSessionStore.activate("42")
        ChatSessionStore.save(context, "42", listOf(conv(2)), 2L)
        assertEquals(2L, ChatSessionStore.load(context, "42")?.second)
    }

    @Test fun legacyArchivesMigrateToTheirOwnerAndUnscopedOnesAreQuarantined() {
        val payload = """{"conversations":[{"id":3,"title":"旧会话","messages":[{"id":1,"role":"user","content":"旧问题"}]}],"currentConvId":3}"""
        val legacyOwn = File(context.filesDir, "chat_sessions_u7.json").apply { writeText(payload) }
        val unscoped = File(context.filesDir, "chat_sessions.json").apply { writeText(payload) }
        // A file that already names an owner is never relabelled to the owner its name suggests.
        val scoped = File(context.filesDir, "chat_sessions_u9.json")
            .apply { writeText(JSONObject(payload).put("ownerId", "8").toString()) }

        // Migration runs on the three plaintext files written above.
        ChatSessionStore.migrateLegacyArchives(context)

        val (list, current) = ChatSessionStore.load(context, "7")!!
        assertEquals(listOf("旧会话"), list.map { it.title })
        assertEquals("旧问题", list[0].messages[0].content)
        assertEquals(3L, current)
        assertFalse(legacyOwn.exists())
        assertFalse(unscoped.exists())
        // The unscoped file is not deleted outright: its content goes into an encrypted quarantine
        // archive, which no owner, not even null, loads.
        assertTrue(SecureLocalStorage.exists(context, "chat_sessions_quarantine_unscoped_plaintext.json.enc"))
        assertNull(ChatSessionStore.load(context, null))
        // The file already stamped with owner 8 under 9's name stays in place, and owner 9 stays
        // closed: its save writes nothing and its load gives null.
        assertTrue(scoped.exists())
        ChatSessionStore.save(context, "9", listOf(conv(1)), 1L)
        assertNull(ChatSessionStore.load(context, "9"))
        assertFalse(SecureLocalStorage.exists(context, encryptedName("9")))
    }

    @Test fun limitsKeepThirtyConversationsAndTheLastTwoHundredMessages() {
        // 35 conversations in all, the first with 250 messages.
        val conversations = listOf(conv(100, messages = 250)) + (1L..34L).map { conv(it) }
        ChatSessionStore.save(context, "5", conversations, 100L)
        val (list, _) = ChatSessionStore.load(context, "5")!!
        assertEquals(30, list.size)
        assertEquals(200, list[0].messages.size)
        // Of ids 1 to 250, the last 200 are 51 to 250, so the first kept id is 51.
        assertEquals(51L, list[0].messages.first().id)
    }

    @Test fun serverWorkOrderFromJsonReadsGatewayRows() {
        AuthManager.restore(context)
        // A private ViewModelStore, cleared in finally, so the view model is torn down with the
        // test.
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(context))[ChatViewModel::class.java]
        try {
            // Ids and symptoms are trimmed, a blank status becomes "open" and a null brand model
            // becomes an empty string.
            val row = vm.serverWorkOrderFromJson(JSONObject("""{"order_id":" WO1 ","status":"","brand_model":null,"symptom":" 花屏 "}"""))!!
            assertEquals(ServerWorkOrder(id = "WO1", status = "open", brandModel = "", symptom = "花屏"), row)
            // When both keys are present, "id" wins over "order_id".
            assertEquals("WO2", vm.serverWorkOrderFromJson(JSONObject("""{"id":"WO2","order_id":"WO9"}"""))?.id)
            // A blank id gives no row at all.
            assertNull(vm.serverWorkOrderFromJson(JSONObject("""{"id":"  ","symptom":"x"}""")))
        } finally {
            store.clear()
        }
    }
}
