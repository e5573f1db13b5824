package com.eldafen.app.engine.seraphim

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Abyss vault encryption: AES-256-GCM with one Android Keystore key per entry.
 *
 * A blob is the 4-byte magic, the 12-byte IV, then the ciphertext with its GCM tag. Destroying the
 * key makes every copy of the blob unreadable.
 */
object AbyssVaultCrypto {

    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS_PREFIX = "vw_abyss_"
    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private val MAGIC = byteArrayOf('V'.code.toByte(), 'W'.code.toByte(), 'A'.code.toByte(), 1)

    /** True when the first four bytes carry the vault magic; anything else is legacy plaintext. */
    fun isEncryptedBlob(header: ByteArray): Boolean =
        header.size >= MAGIC.size && MAGIC.indices.all { header[it] == MAGIC[it] }

    /** Encrypts input into output under the entry's key, creating the key on first use. */
    fun encryptStream(entryId: String, input: InputStream, output: OutputStream): Long {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key(entryId) ?: createKey(entryId))
        output.write(MAGIC)
        output.write(cipher.iv)
        return pump(cipher, input, output)
    }

    /** Decrypts a whole blob (magic and IV included) into output; throws on a missing key or bad tag. */
    fun decryptStream(entryId: String, input: InputStream, output: OutputStream): Long {
        val head = ByteArray(MAGIC.size + IV_BYTES)
        var got = 0
        while (got < head.size) {
            val n = input.read(head, got, head.size - got)
            if (n < 0) break
            got += n
        }
        require(got == head.size && isEncryptedBlob(head)) { "Not an Abyss blob" }
        val key = key(entryId) ?: error("Vault key destroyed")
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(TAG_BITS, head.copyOfRange(MAGIC.size, head.size)),
        )
        return pump(cipher, input, output)
    }

    /** Returns the plaintext of a whole blob, or null when the key is gone or the blob is damaged. */
    fun decryptBytes(entryId: String, blob: ByteArray): ByteArray? =
        runCatching {
            val out = java.io.ByteArrayOutputStream()
            decryptStream(entryId, blob.inputStream(), out)
            out.toByteArray()
        }.getOrNull()

    /** Deletes the entry's key; a missing key is ignored. */
    fun destroyKey(entryId: String) {
        runCatching { keyStore().deleteEntry(alias(entryId)) }
    }

    private fun alias(entryId: String) = ALIAS_PREFIX + entryId

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun key(entryId: String): SecretKey? =
        keyStore().getKey(alias(entryId), null) as? SecretKey

    private fun createKey(entryId: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias(entryId),
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private fun pump(cipher: Cipher, input: InputStream, output: OutputStream): Long {
        val buf = ByteArray(65536)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            cipher.update(buf, 0, n)?.let { output.write(it); total += it.size }
        }
        cipher.doFinal().let { output.write(it); total += it.size }
        return total
    }
}
