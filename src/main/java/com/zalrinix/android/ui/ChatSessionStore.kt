/*
 * Persists chat conversations per owner as versioned JSON archives through SecureLocalStorage, one
 * archive for the anonymous scope and one per numeric account id. Before any read or write for an
 * owner, older archive layouts are handled first. Unscoped legacy files are moved into quarantine,
 * and per-account legacy files are rewritten into the scoped format and deleted. Two in-memory
 * sets gate writes: clear blocks a target until activate is called, and save only overwrites an
 * existing archive after a load or an earlier save has read it back and decoded it. Every public
 * entry point is synchronized on the object, so these sets and the files change one call at a
 * time.
 */
package com.zalrinix.android.ui

import android.content.Context
import com.zalrinix.android.security.SecureLocalStorage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each archive root carries archiveVersion, ownerScope and, for accounts only, ownerId.
 * decodeArchive rejects any root whose scope or owner does not match the caller, so one owner's
 * bytes are never decoded as another's.
 */
object ChatSessionStore {
    private const val ARCHIVE_VERSION = 2
    private const val OWNER_SCOPE_ANONYMOUS = "anonymous"
    private const val OWNER_SCOPE_ACCOUNT = "account"

    private const val MAX_CONVERSATIONS = 30
    private const val MAX_MESSAGES_PER_CONV = 200

    private val ANONYMOUS_FILE_NAME = "chat_sessions_v2_anonymous.json"
    private val LEGACY_UNSCOPED_FILE_NAME = "chat_sessions.json"
    private val QUARANTINE_PLAINTEXT_NAME = "chat_sessions_quarantine_unscoped_plaintext.json.enc"
    private val QUARANTINE_ENCRYPTED_NAME = "chat_sessions_quarantine_unscoped_encrypted.json.enc"
    private val LEGACY_ACCOUNT_NAME =
        Regex("^chat_sessions_u(\\d+)\\.json$")
    private val LEGACY_ACCOUNT_ENCRYPTED_NAME =
        Regex("^chat_sessions_u(\\d+)\\.json\\.enc(?:\\.bak)?$")

    private val OWNER_ID = Regex("^\\d+$")

    /**
     * Holds encrypted target names that clear has wiped; save and load return early for these
     * until activate removes them.
     */
    private val blockedArchives = mutableSetOf<String>()
    /**
     * Holds target names whose current content has been decoded in this process, either by load or
     * by a save that was read back; save refuses to replace an existing archive whose name is
     * absent here.
     */
    private val verifiedArchives = mutableSetOf<String>()

    private data class DecodedArchive(
        val conversations: List<Conversation>,
        val currentConvId: Long?,
    )

    /**
     * normalizeOwner trims the id and throws for anything but digits, so " 42 " gives
     * "chat_sessions_v2_u42.json" while "abc" throws instead of falling back to the anonymous
     * name.
     */
    fun fileName(ownerId: String?): String =
        normalizeOwner(ownerId)?.let { "chat_sessions_v2_u$it.json" } ?: ANONYMOUS_FILE_NAME

    /**
     * Returns true if at least one of the deleted files existed and was removed; the target is
     * blocked before deletion so a save racing in later cannot recreate it.
     */
    @Synchronized
    fun clear(context: Context, ownerId: String?): Boolean {
        val normalized = normalizeOwner(ownerId)
        val target = encryptedFileName(normalized)
        blockedArchives += target
        verifiedArchives -= target

        var removed = SecureLocalStorage.delete(context, target)
        normalized?.let { owner ->
            val legacy = legacyFileName(owner)
            // The legacy plain file lives in filesDir and is deleted directly; a thrown error
            // counts as not removed and still lets the encrypted delete run.
            removed = runCatching { context.deleteFile(legacy) }.getOrDefault(false) || removed
            removed = SecureLocalStorage.delete(context, "$legacy.enc") || removed
        }
        return removed
    }

    @Synchronized
    fun activate(ownerId: String?) {
        // Unblocks the target and also drops it from the verified set, so the next save cannot
        // overwrite an existing archive until load has decoded it again.
        encryptedFileName(normalizeOwner(ownerId)).also { target ->
            blockedArchives -= target
            verifiedArchives -= target
        }
    }

    /**
     * Any failure, including an invalid owner id from normalizeOwner, is swallowed and the stored
     * archive is left as it was.
     */
    @Synchronized
    fun save(context: Context, ownerId: String?, conversations: List<Conversation>, currentConvId: Long?) {
        try {
            val normalized = normalizeOwner(ownerId)
            val target = encryptedFileName(normalized)
            if (target in blockedArchives) return
            // Legacy migration must have finished for this owner; otherwise a later migration
            // could find a differing target and stop.
            if (!prepareOwnerArchive(context, normalized)) return

            // An existing archive is only overwritten once it has been read back and verified.
            val hadTarget = SecureLocalStorage.exists(context, target)
            if (hadTarget) {
                val current = SecureLocalStorage.read(context, target) ?: return
                decodeArchive(current, normalized) ?: return
                if (target !in verifiedArchives) return
            } else if (normalized == null && conversations.isEmpty()) {
                return
            }

            val data = newArchiveRoot(normalized)
            val convArr = JSONArray()
            // The first 30 conversations are kept and, within each, the last 200 messages, so a
            // conversation with 250 messages stores messages 51 to 250.
            for (conv in conversations.take(MAX_CONVERSATIONS)) {
                val convObj = JSONObject()
                convObj.put("id", conv.id)
                convObj.put("title", conv.title)
                convObj.put("createdAt", conv.createdAt)
                convObj.put("isWorkOrder", conv.isWorkOrder)
                convObj.put("isCompleted", conv.isCompleted)
                // Null optional fields are omitted rather than written as JSON null; decodePayload
                // turns a missing or blank value back into null.
                conv.serverOrderId?.let { convObj.put("serverOrderId", it) }

                val msgArr = JSONArray()
                val recentMessages = conv.messages.takeLast(MAX_MESSAGES_PER_CONV)
                for (msg in recentMessages) {
                    val msgObj = JSONObject()
                    msgObj.put("id", msg.id)
                    msgObj.put("role", msg.role)
                    msgObj.put("content", msg.content)
                    msgObj.put("type", msg.type)
                    if (msg.data != null) msgObj.put("data", msg.data)
                    if (msg.toolName != null) msgObj.put("toolName", msg.toolName)
                    if (msg.reasoningContent != null) msgObj.put("reasoningContent", msg.reasoningContent)
                    msgObj.put("timestamp", msg.timestamp)
                    msgArr.put(msgObj)
                }
                convObj.put("messages", msgArr)
                convArr.put(convObj)
            }
            data.put("conversations", convArr)
            if (currentConvId != null) {
                data.put("currentConvId", currentConvId)
            }
            val encoded = data.toString().toByteArray(Charsets.UTF_8)
            // The target is marked verified only when the bytes read back equal the bytes written
            // and decode for this owner; a failed write leaves the verified set unchanged.
            if (SecureLocalStorage.write(context, target, encoded)) {
                val verified = SecureLocalStorage.read(context, target)
                if (verified != null && verified.contentEquals(encoded)) {
                    if (decodeArchive(verified, normalized) != null) {
                        verifiedArchives += target
                    }
                }
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    fun load(context: Context, ownerId: String?): Pair<List<Conversation>, Long?>? {
        return try {
            val normalized = normalizeOwner(ownerId)
            val target = encryptedFileName(normalized)
            if (target in blockedArchives) return null
            if (!prepareOwnerArchive(context, normalized)) return null
            if (!SecureLocalStorage.exists(context, target)) return null

            val data = SecureLocalStorage.read(context, target) ?: return null
            val decoded = decodeArchive(data, normalized) ?: return null
            // The archive is marked verified before the empty check, so an archive that decodes
            // with zero conversations still lets later saves overwrite it.
            verifiedArchives += target
            if (decoded.conversations.isNotEmpty()) {
                decoded.conversations to decoded.currentConvId
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    fun migrateLegacyArchives(context: Context) {
        quarantineUnscopedLegacy(context)
        // A set, so "chat_sessions_u7.json" and "chat_sessions_u7.json.enc.bak" both yield one
        // migration for owner 7; the regex captures only digits, which normalizeOwner also
        // accepts.
        val owners = mutableSetOf<String>()
        context.filesDir.listFiles().orEmpty().forEach { file ->
            LEGACY_ACCOUNT_NAME.matchEntire(file.name)?.groupValues?.getOrNull(1)?.let(owners::add)
        }
        context.noBackupFilesDir.listFiles().orEmpty().forEach { file ->
            LEGACY_ACCOUNT_ENCRYPTED_NAME.matchEntire(file.name)?.groupValues?.getOrNull(1)?.let(owners::add)
        }
        for (owner in owners) {
            migrateAccountLegacy(context, owner)
        }
    }

    /**
     * A false result makes save and load return early for this owner.
     */
    private fun prepareOwnerArchive(context: Context, owner: String?): Boolean =
        if (owner == null) quarantineUnscopedLegacy(context) else migrateAccountLegacy(context, owner)

    // Moves unscoped legacy archives aside so they are never attributed to any owner.
    private fun quarantineUnscopedLegacy(context: Context): Boolean {
        // Each source is tried even if the earlier one failed, because complete is combined after
        // the call rather than short-circuiting before it.
        var complete = true
        val plain = context.filesDir.resolve(LEGACY_UNSCOPED_FILE_NAME)
        if (plain.isFile) {
            val bytes = runCatching { plain.readBytes() }.getOrNull()
            complete = bytes != null &&
                quarantineBytes(
                    context = context,
                    bytes = bytes,
                    quarantineName = QUARANTINE_PLAINTEXT_NAME,
                    sourceExists = { plain.isFile },
                    deleteSource = {
                        plain.delete()
                        !plain.exists()
                    },
                ) &&
                complete
        }
        if (SecureLocalStorage.exists(context, "$LEGACY_UNSCOPED_FILE_NAME.enc")) {
            val bytes = SecureLocalStorage.read(context, "$LEGACY_UNSCOPED_FILE_NAME.enc")
            complete = bytes != null &&
                quarantineBytes(
                    context = context,
                    bytes = bytes,
                    quarantineName = QUARANTINE_ENCRYPTED_NAME,
                    sourceExists = { SecureLocalStorage.exists(context, "$LEGACY_UNSCOPED_FILE_NAME.enc") },
                    deleteSource = {
                        SecureLocalStorage.delete(context, "$LEGACY_UNSCOPED_FILE_NAME.enc")
                        !SecureLocalStorage.exists(context, "$LEGACY_UNSCOPED_FILE_NAME.enc")
                    },
                ) &&
                complete
        }
        // Success also requires that both sources are now absent, so a source that could not be
        // read or deleted keeps the result false.
        return complete &&
            !plain.exists() &&
            !SecureLocalStorage.exists(context, "$LEGACY_UNSCOPED_FILE_NAME.enc")
    }

    private fun quarantineBytes(
        context: Context,
        bytes: ByteArray,
        quarantineName: String,
        sourceExists: () -> Boolean,
        deleteSource: () -> Boolean,
    ): Boolean {
        // A source that disappeared in the meantime counts as done.
        if (!sourceExists()) return true
        // An existing quarantine copy is never replaced. Unequal bytes fail, so two different
        // unscoped archives cannot overwrite each other.
        if (SecureLocalStorage.exists(context, quarantineName)) {
            val existing = SecureLocalStorage.read(context, quarantineName) ?: return false
            if (!existing.contentEquals(bytes)) return false
        } else {
            if (!SecureLocalStorage.write(context, quarantineName, bytes)) return false
            val verified = SecureLocalStorage.read(context, quarantineName) ?: return false
            if (!verified.contentEquals(bytes)) return false
        }
        // The source is deleted only after its bytes are confirmed in quarantine, and the second
        // check makes sure it is really gone.
        return deleteSource() && !sourceExists()
    }

    private fun migrateAccountLegacy(context: Context, owner: String): Boolean {
        val legacyFile = legacyFileName(owner)
        val legacyEncrypted = "$legacyFile.enc"
        var complete = true
        // The encrypted legacy file is migrated first. If the plain file for the same owner then
        // converts to different bytes, the byte comparison against the new target fails, the plain
        // file stays, and the result is false.
        if (SecureLocalStorage.exists(context, legacyEncrypted)) {
            val bytes = SecureLocalStorage.read(context, legacyEncrypted)
            complete = bytes != null &&
                migrateAccountBytes(
                    context = context,
                    owner = owner,
                    sourceBytes = bytes,
                    sourceExists = { SecureLocalStorage.exists(context, legacyEncrypted) },
                    deleteSource = {
                        SecureLocalStorage.delete(context, legacyEncrypted)
                        !SecureLocalStorage.exists(context, legacyEncrypted)
                    },
                ) &&
                complete
        }

        val legacy = context.filesDir.resolve(legacyFile)
        if (legacy.isFile) {
            val bytes = runCatching { legacy.readBytes() }.getOrNull()
            complete = bytes != null &&
                migrateAccountBytes(
                    context = context,
                    owner = owner,
                    sourceBytes = bytes,
                    sourceExists = { legacy.isFile },
                    deleteSource = {
                        legacy.delete()
                        !legacy.exists()
                    },
                ) &&
                complete
        }
        // True only when neither legacy file remains.
        return complete && !legacy.exists() && !SecureLocalStorage.exists(context, legacyEncrypted)
    }

    private fun migrateAccountBytes(
        context: Context,
        owner: String,
        sourceBytes: ByteArray,
        sourceExists: () -> Boolean,
        deleteSource: () -> Boolean,
    ): Boolean {
        if (!sourceExists()) return true
        // A source that already decodes as a version 2 archive for this owner is copied byte for
        // byte; anything else must be an unversioned archive that scopeLegacyArchive can stamp.
        val modernBytes = if (decodeArchive(sourceBytes, owner) != null) {
            sourceBytes
        } else {
            scopeLegacyArchive(sourceBytes, owner) ?: return false
        }

        val target = encryptedFileName(owner)
        if (SecureLocalStorage.exists(context, target)) {
            val existing = SecureLocalStorage.read(context, target) ?: return false
            // An existing target is accepted only if it decodes for this owner and is
            // byte-identical to the migrated bytes; any difference stops migration without
            // deleting the source.
            if (decodeArchive(existing, owner) == null || !existing.contentEquals(modernBytes)) return false
        } else {
            if (!SecureLocalStorage.write(context, target, modernBytes)) return false
            val verified = SecureLocalStorage.read(context, target) ?: return false
            if (!verified.contentEquals(modernBytes) || decodeArchive(verified, owner) == null) return false
        }
        return deleteSource() && !sourceExists()
    }

    private fun scopeLegacyArchive(bytes: ByteArray, owner: String): ByteArray? { return try {
        val root = parseRoot(bytes) ?: return null
        // A root that already has any scoping key, such as a different version or another owner,
        // is not stamped and migration fails.
        if (root.has("archiveVersion") || root.has("ownerScope") || root.has("ownerId")) {
            null
        } else {
            // The payload is decoded only to confirm it parses; the original root is then stamped.
            // For owner 7, {"conversations":[]} gains archiveVersion 2, ownerScope "account" and
            // ownerId "7".
            decodePayload(root) ?: return null
            root.put("archiveVersion", ARCHIVE_VERSION)
            root.put("ownerScope", OWNER_SCOPE_ACCOUNT)
            root.put("ownerId", owner)
            root.toString().toByteArray(Charsets.UTF_8)
        }
    } catch (_: Exception) {
        null
    } }

    private fun decodeArchive(bytes: ByteArray, expectedOwner: String?): DecodedArchive? { return try {
        val root = parseRoot(bytes) ?: return null
        // The version must be a JSON number, so the string "2" is rejected.
        val version = root.opt("archiveVersion") as? Number ?: return null
        if (version.toInt() != ARCHIVE_VERSION) return null
        val scope = root.optString("ownerScope", "")
        if (expectedOwner == null) {
            // The anonymous scope accepts ownerId only when it is absent or JSON null.
            if (scope != OWNER_SCOPE_ANONYMOUS || (root.has("ownerId") && !root.isNull("ownerId"))) return null
        } else {
            // ownerId must be a JSON string equal to the expected owner; the number 7 is rejected
            // even when the expected owner is "7".
            if (scope != OWNER_SCOPE_ACCOUNT || root.opt("ownerId") !is String || root.optString("ownerId") != expectedOwner) {
                return null
            }
        }
        decodePayload(root)
    } catch (_: Exception) {
        null
    } }

    private fun parseRoot(bytes: ByteArray): JSONObject? {
        val content = bytes.toString(Charsets.UTF_8)
        // Empty or whitespace-only content yields null, as does any text that is not a JSON
        // object.
        if (content.isBlank()) return null
        return try {
            JSONObject(content)
        } catch (_: Exception) {
            null
        }
    }

    private fun decodePayload(root: JSONObject): DecodedArchive? = try {
        // The conversations array is required. A conversation without messages decodes with an
        // empty list, but any element that is not an object throws and the whole payload decodes
        // as null.
        val convArr = root.optJSONArray("conversations") ?: return null

        val restored = mutableListOf<Conversation>()
        for (ci in 0 until convArr.length()) {
            val co = convArr.getJSONObject(ci)
            val msgArr = co.optJSONArray("messages") ?: JSONArray()
            val msgs = mutableListOf<Message>()
            for (mi in 0 until msgArr.length()) {
                val mo = msgArr.getJSONObject(mi)
                msgs.add(
                    Message(
                        id = mo.optLong("id", 0),
                        role = mo.optString("role", "user"),
                        content = mo.optString("content", ""),
                        type = mo.optString("type", "text"),
                        data = mo.optJSONObject("data"),
                        toolName = mo.optString("toolName", "").takeIf { it.isNotBlank() },
                        reasoningContent = mo.optString("reasoningContent", "").takeIf { it.isNotBlank() },
                        timestamp = mo.optLong("timestamp", 0),
                    )
                )
            }
            restored.add(
                Conversation(
                    id = co.optLong("id", 0),
                    title = co.optString("title", "会话"),
                    messages = msgs,
                    createdAt = co.optLong("createdAt", 0),
                    isWorkOrder = co.optBoolean("isWorkOrder", false),
                    isCompleted = co.optBoolean("isCompleted", false),
                    serverOrderId = co.optString("serverOrderId", "").takeIf { it.isNotBlank() },
                )
            )
        }

        val currentConvId = if (root.has("currentConvId") && !root.isNull("currentConvId")) {
            // A present but non-numeric currentConvId decodes as -1 through the optLong default.
            root.optLong("currentConvId", -1L)
        } else {
            null
        }
        DecodedArchive(restored, currentConvId)
    } catch (_: Exception) {
        null
    }

    private fun newArchiveRoot(owner: String?): JSONObject =
        JSONObject().apply {
            put("archiveVersion", ARCHIVE_VERSION)
            put("ownerScope", if (owner == null) OWNER_SCOPE_ANONYMOUS else OWNER_SCOPE_ACCOUNT)
            // ownerId is written only for account archives, which matches what decodeArchive
            // requires for each scope.
            if (owner != null) put("ownerId", owner)
        }

    private fun normalizeOwner(ownerId: String?): String? {
        if (ownerId == null) return null
        val normalized = ownerId.trim()
        require(OWNER_ID.matches(normalized)) { "invalid archive owner id" }
        return normalized
    }

    private fun legacyFileName(owner: String) = "chat_sessions_u$owner.json"

    /**
     * The ".enc" suffix is added after fileName, so owner 42 is stored as
     * "chat_sessions_v2_u42.json.enc".
     */
    private fun encryptedFileName(ownerId: String?) = "${fileName(ownerId)}.enc"
}
