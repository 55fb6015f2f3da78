/*
 * Keeps small files under noBackupFilesDir, encrypted with an AES key held in the Android
 * Keystore. write frames the ciphertext and commits it through AtomicFile, and read parses the
 * same frame and decrypts it. The four public methods are synchronized on the object and catch
 * every exception, so they report failure as false or null.
 */
package com.zalrinix.android.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 用 Android Keystore 中的 AES 密钥加密本地文件。
 * 磁盘上保存魔数头、nonce 和 AES-GCM 密文（含认证标签），文件名作为 AAD。
 */
object SecureLocalStorage {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "com.zalrinix.android.local-storage.v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    /**
     * read treats a file as invalid when its first seven bytes differ from this array.
     */
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'W'.code.toByte(), 'W'.code.toByte(), 'E'.code.toByte(), 'N'.code.toByte(), 'C'.code.toByte(), 1)

    @Synchronized
    fun write(context: Context, fileName: String, plaintext: ByteArray): Boolean = runCatching {
        validateFileName(fileName)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here, so the provider generates a fresh nonce, which the key's
        // randomized-encryption setting requires.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // Binding the file name as AAD means a record copied under a different name fails
        // authentication on read.
        cipher.updateAAD(fileName.toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(plaintext)
        val nonce = cipher.iv
        // The nonce length has to fit in the single length byte written next.
        require(nonce.isNotEmpty() && nonce.size <= 255) { "invalid GCM nonce" }
        val encoded = ByteArrayOutputStream(MAGIC.size + 1 + nonce.size + ciphertext.size).apply {
            write(MAGIC)
            write(nonce.size)
            write(nonce)
            write(ciphertext)
        }.toByteArray()
        val atomic = AtomicFile(context.noBackupFilesDir.resolve(fileName))
        val output = atomic.startWrite()
        try {
            output.write(encoded)
            output.flush()
            // The bytes are synced to disk before finishWrite commits them, so a crash leaves
            // either the old content or the new content.
            output.fd.sync()
            atomic.finishWrite(output)
            true
        } catch (_: Exception) {
            // failWrite discards the partial output and leaves the previous file in place.
            atomic.failWrite(output)
            false
        }
    }.getOrDefault(false)

    @Synchronized
    fun read(context: Context, fileName: String): ByteArray? = runCatching {
        validateFileName(fileName)
        val encoded = AtomicFile(context.noBackupFilesDir.resolve(fileName)).openRead().use { it.readBytes() }
        // The minimum size is 7 magic bytes, 1 length byte, a 12-byte nonce and a 16-byte tag,
        // which is 36 bytes. Anything shorter reads as null.
        if (encoded.size < MAGIC.size + 1 + 12 + 16 || !encoded.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        // The mask reads the length byte as 0..255 instead of a signed value.
        val nonceSize = encoded[MAGIC.size].toInt() and 0xFF
        val nonceStart = MAGIC.size + 1
        val ciphertextStart = nonceStart + nonceSize
        // For example, a 12-byte nonce puts the ciphertext at offset 20, and at least the 16-byte
        // tag must follow it.
        if (nonceSize < 12 || ciphertextStart + 16 > encoded.size) return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_BITS, encoded.copyOfRange(nonceStart, ciphertextStart)),
        )
        cipher.updateAAD(fileName.toByteArray(Charsets.UTF_8))
        // A wrong key, a wrong name or altered bytes make doFinal throw, and runCatching turns
        // that into null.
        cipher.doFinal(encoded.copyOfRange(ciphertextStart, encoded.size))
    }.getOrNull()

    @Synchronized
    fun exists(context: Context, fileName: String): Boolean = runCatching {
        validateFileName(fileName)
        val base = AtomicFile(context.noBackupFilesDir.resolve(fileName)).baseFile
        // A .bak file next to the base file also counts as present.
        base.exists() || File("${base.path}.bak").exists()
    }.getOrDefault(false)

    @Synchronized
    fun delete(context: Context, fileName: String): Boolean = runCatching {
        validateFileName(fileName)
        val atomic = AtomicFile(context.noBackupFilesDir.resolve(fileName))
        // The return value says whether the base file existed before deletion, not whether delete
        // removed anything.
        val existed = atomic.baseFile.exists()
        atomic.delete()
        existed
    }.getOrDefault(false)

    private fun validateFileName(fileName: String) {
        // Rejects blank names, names with a path separator (the name must equal its own last
        // segment) and names containing "..". The exception this throws makes the public callers
        // return false or null.
        require(fileName.isNotBlank() && fileName == File(fileName).name && ".." !in fileName)
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}
