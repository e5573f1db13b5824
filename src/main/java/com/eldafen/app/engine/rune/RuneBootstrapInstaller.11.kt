package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File
import java.nio.file.Files

object RuneBootstrapInstaller {

    /**
     * Lines starting with "#" are ignored, so shebangs and comments never count. For example,
     * "#!/bin/sh\nimport os" returns true.
     */
    private fun looksLikePythonScript(text: String): Boolean {
        return text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .any { it.startsWith("import ") || it.startsWith("from ") }
    }

    private fun isPythonWrapSkipName(name: String): Boolean = when {
        name.contains(".body") -> true
        name.endsWith(".real") -> true
        name == "pkg" || name == "pkg.real" -> true
        name.startsWith("termux-") -> true
        name.startsWith("apt") || name.startsWith("dpkg") -> true
        name in pkgElfWrapSkipNames -> true
        else -> false
    }

    /**
     * When bin/am.body holds a Termux am script, replaces bin/am with a wrapper that runs
     * the body through the system shell with the prefix library path.
     */
    private fun ensureTermuxAmWrapper(context: Context) {
        val dir = File(RunePaths.prefixDir(context), "bin")
        val prefixPath = RunePaths.prefixPath(context)
        val wrapper = File(dir, "am")
        val body = File(dir, "am.body")
        if (!body.isFile) return
        val text = runCatching { body.readText() }.getOrNull().orEmpty()
        if (!text.contains("TERMUX_AM_VERSION") || !text.contains("app_process")) return
        if (wrapper.isFile) {
            val existing = runCatching { wrapper.readText() }.getOrNull().orEmpty()
            // A wrapper already carrying the am marker is kept only if it was not turned into a
            // Python wrapper. A Python-marked wrapper is rewritten back to the shell form.
            if (existing.contains("RUNE_TERMUX_AM_V1") &&
                !existing.contains("RUNE_PYTHON_SCRIPT_V1")
            ) {
                return
            }
        }
        val wrap = """
            #!/system/bin/sh
            # RUNE_TERMUX_AM_V1
            # RUNE_PREFIX_SHEBANG_V1
            PREFIX='$prefixPath'
            export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
            unset LD_PRELOAD
            exec /system/bin/sh "${body.absolutePath}" "${'$'}@"
            """.trimIndent() + "\n"
        wrapper.writeText(wrap)
        runCatching {
            // 493 is octal 0755 (rwxr-xr-x). A failed chmod is ignored, and the written wrapper
            // stays.
            Os.chmod(wrapper.absolutePath, 493)
        }
    }

    /**
     * Restores bin/py3compile.body from the py3compile script inside a cached python deb
     * when the body is missing, is itself a wrapper, or doesn't look like Python, then
     * rewrites bin/py3compile as a wrapper that runs the body with the prefix python3.
     */
    private fun ensurePy3compileBodyRestore(context: Context) {
        val prefixDir = RunePaths.prefixDir(context)
        val prefixPath = RunePaths.prefixPath(context)
        val bin = File(prefixDir, "bin")
        val body = File(bin, "py3compile.body")
        // A body holding the Python wrapper marker means the wrapper itself was copied into the
        // body, so the real script must come back from the deb.
        val needsRestore = !body.isFile ||
            body.readText().contains("RUNE_PYTHON_SCRIPT_V1") ||
            !looksLikePythonScript(body.readText())
        if (!needsRestore) return

        // Remove existing py3compile body files so the restore is clean.
        bin.listFiles()?.forEach { f ->
            if (f.name.startsWith("py3compile") && f.name.contains(".body")) {
                f.delete()
            }
        }

        val archiveDir = File(context.cacheDir, "apt/archives")
        // Names containing "pip" are excluded, so python-pip style packages are not mistaken for
        // the interpreter deb. The first match depends on listFiles order.
        val pythonDeb = archiveDir.listFiles()
            ?.firstOrNull { f ->
                f.isFile && f.name.startsWith("python_") && f.name.endsWith(".deb") &&
                    !f.name.contains("ensurepip") && !f.name.contains("pip")
            } ?: return

        val extractDir = File(context.cacheDir, "rune-py3compile-extract")
        // A stale tree from an earlier run could otherwise satisfy the walkTopDown fallback below.
        deleteTree(extractDir)
        extractDir.mkdirs()
        val dpkgDeb = File(bin, "dpkg-deb")
        if (!dpkgDeb.isFile) return
        val code = runPrefixCommand(
            context,
            "/system/bin/sh",
            dpkgDeb.absolutePath,
            "-x",
            pythonDeb.absolutePath,
            extractDir.absolutePath
        )
        if (code != 0) {
            deleteTree(extractDir)
            return
        }

        // Tries the path as shipped under com.termux, then under this app's package name, and only
        // then searches the whole tree.
        val fromDeb = File(extractDir, "data/data/com.termux/files/usr/bin/py3compile")
        val fromApp = File(
            extractDir,
            "data/data/${context.packageName}/files/usr/bin/py3compile"
        )
        val source = when {
            fromDeb.isFile -> fromDeb
            fromApp.isFile -> fromApp
            else -> extractDir.walkTopDown().firstOrNull { f ->
                f.name == "py3compile" && f.isFile
            }
        } ?: run {
            deleteTree(extractDir)
            return
        }

        val patched = RuneTermuxPaths.patchText(source.readText(), context)
        body.writeText(if (patched.endsWith("\n")) patched else "$patched\n")
        runCatching {
            Os.chmod(body.absolutePath, 493)
        }
        deleteTree(extractDir)

        val wrapper = File(bin, "py3compile")
        // An existing bin/py3compile is rewritten, but none is created.
        if (wrapper.isFile) {
            val wrap = """
                #!/system/bin/sh
                # RUNE_PYTHON_SCRIPT_V1
                PREFIX='$prefixPath'
                export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
                unset LD_PRELOAD
                exec "${'$'}PREFIX/bin/python3" "${body.absolutePath}" "${'$'}@"
                """.trimIndent() + "\n"
            wrapper.writeText(wrap)
            runCatching { Os.chmod(wrapper.absolutePath, 493) }
        }
        Log.i("RuneBootstrap", "Restored py3compile.body from ${pythonDeb.name}")
    }

    /**
     * Moves the Python code of text scripts in bin to a `.body` file and replaces each
     * script with a shell wrapper that runs the body with the prefix python3.
     */
    private fun ensurePythonBinScriptsRunnable(context: Context) {
        val prefixDir = RunePaths.prefixDir(context)
        val prefixPath = RunePaths.prefixPath(context)
        val bin = File(prefixDir, "bin")
        val python = File(bin, "python3")
        if (!bin.isDirectory || !python.isFile) return

        bin.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            // Symlinks are skipped, so the write below never goes through a link to its target.
            if (Files.isSymbolicLink(file.toPath())) return@forEach
            if (fileIsElf(file)) return@forEach

            val name = file.name
            if (isPythonWrapSkipName(name)) return@forEach

            val text = runCatching { file.readText() }.getOrNull() ?: return@forEach
            // Scripts already owned by one of these markers are left alone, so reruns don't wrap a
            // wrapper.
            if (text.contains("RUNE_PYTHON_SCRIPT_V1") ||
                text.contains("RUNE_BIN_LINKER64_WRAP") ||
                text.contains("RUNE_PKG_") ||
                text.contains("RUNE_APT_")
            ) {
                return@forEach
            }

            // Taken from the unstripped text, so a shebang naming python makes the file a
            // candidate even without import lines.
            val firstLine = text.lineSequence().firstOrNull().orEmpty()
            val withoutShebang = text.lines()
                .filterNot { it.startsWith("#!") || it == "# RUNE_PREFIX_SHEBANG_V1" }
                .joinToString("\n")
            // "[[" indicates a shell script rather than Python.
            if (withoutShebang.contains("[[")) return@forEach
            val isPythonCandidate = firstLine.contains("python") ||
                looksLikePythonScript(withoutShebang)
            if (!isPythonCandidate) return@forEach

            val body = File("${file.absolutePath}.body")
            // An existing Python body is reused, so a file that is already a wrapper never
            // replaces the real script.
            val scriptBody = if (body.isFile) {
                body.readText().also { if (!looksLikePythonScript(it)) return@forEach }
            } else {
                val stripped = text.lines()
                    .filterNot {
                        // Dropping the shebang and marker lines leaves only the Python source for
                        // the body.
                        it.startsWith("#!") ||
                            it == "# RUNE_PREFIX_SHEBANG_V1" ||
                            it.contains("RUNE_PYTHON_SCRIPT_V1")
                    }
                    .joinToString("\n")
                    .trimStart()
                if (!looksLikePythonScript(stripped)) return@forEach
                body.writeText(if (stripped.endsWith("\n")) stripped else "$stripped\n")
                runCatching { Os.chmod(body.absolutePath, 493) }
                stripped
            }
            if (!looksLikePythonScript(scriptBody)) return@forEach
            val wrapper = buildString {
                appendLine("#!/system/bin/sh")
                appendLine("# RUNE_PYTHON_SCRIPT_V1")
                appendLine("PREFIX='$prefixPath'")
                appendLine("export LD_LIBRARY_PATH=\"${'$'}PREFIX/lib\"")
                appendLine("unset LD_PRELOAD")
                // "$@" passes the wrapper's arguments through unchanged.
                appendLine("exec \"${'$'}PREFIX/bin/python3\" \"${body.absolutePath}\" \"${'$'}@\"")
            }
            file.writeText(wrapper)
            runCatching { Os.chmod(file.absolutePath, 493) }
        }
    }

}
