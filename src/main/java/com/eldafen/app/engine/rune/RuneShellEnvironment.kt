package com.eldafen.app.engine.rune

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Termux-compatible terminal environment and login shell launch parameters:
 *
 *   - HOME, PREFIX, PATH, TMPDIR, TERM, PWD, TERMUX_APP__* keys
 */
object RuneShellEnvironment {

    /**
     * Bundles what the launcher needs to start a shell: the executable path, its argument vector
     * and the directory to start in.
     */
    data class ShellLaunch(
        val executable: String,
        val argv: Array<String>,
        val cwd: String
    )

    /**
     * Takes the executable and argv from RuneTermuxShellUtils, but always uses the home directory
     * as cwd. This matches the PWD value that buildEnvMap exports.
     */
    fun resolveShellLaunch(context: Context): ShellLaunch {
        val cwd = RunePaths.homeDir(context).absolutePath
        val resolved = RuneTermuxShellUtils.resolveLoginShellLaunch(context)
        val exe = resolved.executable
        val argv = resolved.argv
        return ShellLaunch(exe, argv, cwd)
    }

    /**
     * Returns the environment as an array of KEY=value strings, built by buildEnvMap.
     */
    fun buildTerminalEnv(context: Context): Array<String> =
        buildEnvMap(context, forView = false)

    fun buildSetupEnv(context: Context): Array<String> =
        buildEnvMap(context, forView = true)

    /** Legacy name; same as [buildTerminalEnv]. */
    fun buildEnv(context: Context): Array<String> = buildTerminalEnv(context)

    private fun buildEnvMap(context: Context, forView: Boolean): Array<String> {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        // Creates the directory that TMPDIR points to before it is exported. The mkdirs result is
        // not checked, so if it fails the variable is still set.
        File(prefix, "tmp").mkdirs()
        RunePaths.aptCacheDir(context)

        // linkedMapOf keeps insertion order, so the output array always lists keys in this order.
        // Keys added later are appended after these.
        val env = linkedMapOf(
            "HOME" to home,
            "PREFIX" to prefix,
            "PATH" to "$prefix/bin",
            "TMPDIR" to "$prefix/tmp",
            "TERM" to "xterm-256color",
            "COLORTERM" to "truecolor",
            "LANG" to "en_US.UTF-8",
            "PS1" to "rune$ ",
            "PWD" to home,

            // Termux app keys
            "TERMUX_VERSION" to "1.0.0-family-b624".removeSuffix("-beta"),
            "TERMUX_APP__PACKAGE_NAME" to context.packageName,
            "TERMUX_APP_PACKAGE_MANAGER" to "apt",
            "TERMUX_MAIN_PACKAGE_FORMAT" to "debian",
            "TERMUX_APP__FILES_DIR" to context.filesDir.absolutePath,
            "TERMUX_APP__LEGACY_DATA_DIR" to "/data/data/${context.packageName}",
            "TERMUX_APP__CACHE_DIR" to context.cacheDir.absolutePath,
            "APT_CONFIG" to "$prefix/etc/apt/apt.conf",

            // Rune / legacy aliases
            "TERMUX_PREFIX" to prefix,
            "TERMUX_CACHE" to context.cacheDir.absolutePath,

            "SSL_CERT_FILE" to "$prefix/etc/tls/cert.pem",
            "SSL_CERT_DIR" to "$prefix/etc/tls/certs",
            "GIT_SSL_CAINFO" to "$prefix/etc/tls/cert.pem",
            "CURL_CA_BUNDLE" to "$prefix/etc/tls/cert.pem",
            "DEBIAN_FRONTEND" to "noninteractive",
            "GIT_PAGER" to "cat",
            "GIT_CONFIG_SYSTEM" to "$prefix/etc/gitconfig",
            "GIT_CONFIG_GLOBAL" to "$home/.gitconfig",
            "GIT_EXEC_PATH" to "$prefix/libexec/git-core"
        )
        env["TERMUX__PREFIX"] = prefix
        // Exported as a decimal string, for example SDK_INT 34 becomes "34".
        env["ANDROID__BUILD_VERSION_SDK"] = Build.VERSION.SDK_INT.toString()
        env["LD_LIBRARY_PATH"] = "$prefix/lib"
        val preload = RunePaths.termuxExecPreload(context)
        // LD_PRELOAD is set only when the preload library exists as a regular file. Otherwise the
        // shell starts with no preload entry at all.
        if (preload.isFile) {
            env["LD_PRELOAD"] = preload.absolutePath
        }
        // The app's Linux uid, exported as a decimal string.
        env["TERMUX_APP__UID"] = context.applicationInfo.uid.toString()
        // Each entry becomes one "KEY=value" string, for example HOME maps to "HOME=" followed by
        // the home path. Values are inserted as is, with no quoting.
        return env.map { (k, v) -> "$k=$v" }.toTypedArray()
    }

    /** Prefix path of the original Termux app. */
    fun termuxLegacyPrefix(): String =
        "/data/data/com.termux/files/usr"
}
