/*
 * Keeps the license state in one private SharedPreferences file that two paths write:
 * setPlayLicensed for Play purchase state, and redeemCode for redeemed keys. redeemCode runs
 * LicenseVerifier's offline check, then LicenseActivator, and stores the flag, source, type, key
 * hash, device id and time only after the server approves. The readers and summary use the same
 * keys. Writes go through apply, which updates the in-memory preferences at once and saves to disk
 * in the background.
 */
package com.eldafen.app.billing

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.time.Instant

object LicenseStore {
    private const val PREFS = "void_walker_license"
    private const val KEY_LICENSED = "is_licensed"
    private const val KEY_TYPE = "license_type"
    /**
     * Tells setPlayLicensed whether a license came from Play or from a redeemed code.
     */
    private const val KEY_SOURCE = "license_source" // "play" | "code" | ""
    private const val KEY_HASH = "license_key_hash"
    private const val KEY_DEVICE = "bound_device_id"
    private const val KEY_REDEEMED_AT = "redeemed_at"
    private const val KEY_SERVER_OK = "server_activated"

    fun isLicensed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LICENSED, false)

    fun licenseType(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TYPE, "").orEmpty()

    fun licenseSource(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SOURCE, "").orEmpty()

    fun setLicensed(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LICENSED, value).apply()
    }

    /**
     * Passing true overwrites the source with "play" even over a code license; passing false
     * leaves a code license, its hash and device id untouched.
     */
    fun setPlayLicensed(context: Context, value: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (value) {
            prefs.edit()
                .putBoolean(KEY_LICENSED, true)
                .putString(KEY_SOURCE, "play")
                .putString(KEY_TYPE, "play")
                .putBoolean(KEY_SERVER_OK, true)
                .apply()
        } else {
            // Only clear if this session was Play-only (not a code redeem overlay)
            if (prefs.getString(KEY_SOURCE, "") == "play" || !prefs.getBoolean(KEY_LICENSED, false)) {
                prefs.edit()
                    .putBoolean(KEY_LICENSED, false)
                    .putString(KEY_SOURCE, "")
                    .putString(KEY_TYPE, "")
                    .apply()
            }
        }
    }

    data class RedeemOutcome(
        val ok: Boolean,
        val message: String,
        /** False when the activation server gave no verdict (no network, no answer). */
        val serverReached: Boolean = false,
        /** The server refused because every seat of the key is taken. */
        val deviceLimitReached: Boolean = false,
    )

    /**
     * The offline check runs first, so a malformed key returns with serverReached false and makes
     * no network call. The server call blocks, so callers must run this off the main thread.
     */
    fun redeemCode(context: Context, rawKey: String): RedeemOutcome {
        val verification = LicenseVerifier.verify(rawKey)
        if (!verification.ok) {
            return RedeemOutcome(false, verification.message)
        }

        val deviceId = deviceFingerprint(context)
        val label = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val channel = "FAMILY"

        val server = LicenseActivator.activate(
            key = verification.normalizedKey,
            deviceId = deviceId,
            deviceLabel = label,
            channel = channel,
        )
        /**
         * The limit flag needs a known maximum, e.g. 3 used of 3 gives true, while a reply with
         * max_devices 0 gives false.
         */
        if (!server.ok) {
            return RedeemOutcome(
                ok = false,
                message = server.message,
                serverReached = server.reachedServer,
                deviceLimitReached = server.maxDevices > 0 && server.devicesUsed >= server.maxDevices,
            )
        }

        /**
         * The server's type wins; without one the verifier's enum name is stored in lowercase.
         */
        val type = server.type.ifBlank { verification.type.name.lowercase() }
        /**
         * Only the SHA-256 of the normalized key is stored, never the key itself.
         */
        val hash = sha256Hex(verification.normalizedKey)

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_LICENSED, true)
            .putString(KEY_SOURCE, "code")
            .putString(KEY_TYPE, type)
            .putString(KEY_HASH, hash)
            .putString(KEY_DEVICE, deviceId)
            .putString(KEY_REDEEMED_AT, Instant.now().toString())
            .putBoolean(KEY_SERVER_OK, true)
            .apply()

        /**
         * With 2 of 5 seats used the message reads "<server message> · 2/5 devices".
         */
        val seats = if (server.maxDevices > 0) {
            " · ${server.devicesUsed}/${server.maxDevices} devices"
        } else {
            ""
        }
        return RedeemOutcome(true, "${server.message}$seats")
    }

    /**
     * Removes every key in the file, including a Play-sourced license and the server flag.
     */
    fun clearCodeLicense(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * For example, a Play purchase gives "Licensed · play · via play"; a blank type or source
     * shows "?".
     */
    fun summary(context: Context): String {
        if (!isLicensed(context)) return "Not licensed"
        val type = licenseType(context).ifBlank { "?" }
        val source = licenseSource(context).ifBlank { "?" }
        return "Licensed · $type · via $source"
    }

    /** Short hash of the Android ID combined with manufacturer, model and device name. */
    fun deviceFingerprint(context: Context): String {
        // A failed lookup becomes an empty string, so the fingerprint is still built from the
        // build fields alone.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        val model = "${Build.MANUFACTURER}|${Build.MODEL}|${Build.DEVICE}"
        // Keeps the first 16 hex characters (64 bits) of the digest; the value stays the same
        // while ANDROID_ID and the build fields do not change.
        return sha256Hex("$androidId|$model").take(16)
    }

    private fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        // Each byte is written as two lowercase hex digits, giving 64 characters for a SHA-256
        // digest.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
