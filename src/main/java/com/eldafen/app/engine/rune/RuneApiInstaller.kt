/*
 * Writes the shell shims that let commands in the Rune shell post notifications, set and read the
 * clipboard, and share files through the app. Each shim stores its request in files under
 * $HOME/.rune-api or the share inbox, then sends an explicit am broadcast to the receiver
 * component with the file path. ensureApiPipeline rewrites all four scripts unless the ready
 * marker and the current package name show they are already in place, and it writes the marker
 * last.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File

/** Installs shell shims for Termux:API-style notification, clipboard and share commands. */
object RuneApiInstaller {

    /**
     * Embedded in every script and in the ready file; changing this value makes every existing
     * install rewrite its shims on the next call.
     */
    private const val MARKER = "RUNE_API_BRIDGE_V6"
    private const val READY_MARKER = ".rune-api-bridge-ready"

    fun ensureApiPipeline(context: Context) {
        val prefix = RunePaths.prefixDir(context)
        val packageName = context.packageName
        val readyFile = File(prefix, READY_MARKER)
        val shareBin = File(prefix, "bin/termux-share")
        val markerValid = readyFile.isFile && readyFile.readText().trim() == MARKER
        // The package-name check catches shims written for a different package, since the receiver
        // component is baked into each script.
        if (markerValid && shareBin.isFile && shareBin.readText().contains(packageName)) return
        val home = RunePaths.homeDir(context)
        // Creates the folders the shims write into, inside the Rune home that RuneApiBridge
        // accepts as a permitted root.
        File(home, ".rune-api").mkdirs()
        File(home, "rune-share-inbox").mkdirs()
        val component = RuneApiReceiver.receiverComponent(packageName)
        writeScript(prefix, "termux-notification", notificationScript(component))
        writeScript(prefix, "termux-clipboard-set", clipboardSetScript(component))
        writeScript(prefix, "termux-clipboard-get", clipboardGetScript(component))
        writeScript(prefix, "termux-share", shareScript(component))
        // Written only after all four scripts. An exception part way through therefore leaves no
        // marker, and the next call redoes the whole install.
        readyFile.writeText(MARKER + "\n")
    }

    /**
     * chmod errors are swallowed so that one failure does not abort the install.
     */
    private fun writeScript(prefix: File, name: String, body: String) {
        File(prefix, "bin/$name").apply {
            parentFile?.mkdirs()
            writeText(body)
            runCatching { Os.chmod(absolutePath, 493) } // 0755
        }
    }

    /**
     * Parses -t, -c, -i and --ongoing and skips unknown words; without -c, the content comes from
     * stdin. Old id and ongoing files are removed first so values from a previous call do not
     * carry over. The RUNE__USER_ID guard keeps plain decimals such as 10 but turns empty,
     * non-numeric or zero-padded values such as 07 into 0 before passing the value to am --user.
     */
    private fun notificationScript(component: String): String = """
        #!/system/bin/sh
        # $MARKER
        # RUNE_PREFIX_SHEBANG_V1
        TITLE=""
        CONTENT=""
        ID=""
        ONGOING=""
        while [ ${'$'}# -gt 0 ]; do
        	case "${'$'}1" in
        		-t|--title) TITLE="${'$'}2"; shift 2;;
        		-c|--content) CONTENT="${'$'}2"; shift 2;;
        		-i|--id) ID="${'$'}2"; shift 2;;
        		--ongoing) ONGOING=1; shift;;
        		-h|--help)
        			echo 'Usage: termux-notification -t title -c content [-i id] [--ongoing]'
        			exit 0;;
        		*) shift;;
        	esac
        done
        if [ -z "${'$'}CONTENT" ]; then CONTENT="$(cat)"; fi
        DIR="${'$'}HOME/.rune-api/notification.d"
        mkdir -p "${'$'}DIR"
        printf '%s' "${'$'}TITLE" > "${'$'}DIR/title"
        printf '%s' "${'$'}CONTENT" > "${'$'}DIR/content"
        rm -f "${'$'}DIR/id" "${'$'}DIR/ongoing"
        [ -n "${'$'}ID" ] && printf '%s' "${'$'}ID" > "${'$'}DIR/id"
        [ -n "${'$'}ONGOING" ] && printf '1' > "${'$'}DIR/ongoing"
        case "${'$'}{RUNE__USER_ID:-}" in ''|*[!0-9]*|0[0-9]*) RUNE__USER_ID=0;; esac
        am broadcast --user "${'$'}RUNE__USER_ID" \
        	-n $component \
        	-a com.eldafen.RUNE_API_NOTIFICATION \
        	--es file "${'$'}DIR" > /dev/null 2>&1
        exit ${'$'}?
        """.trimIndent() + "\n"

    /**
     * All arguments are joined with single spaces through $*, so termux-clipboard-set a b stores
     * "a b"; without arguments, stdin is used. The text reaches the app as a file path in the
     * broadcast rather than inline.
     */
    private fun clipboardSetScript(component: String): String = """
        #!/system/bin/sh
        # $MARKER
        # RUNE_PREFIX_SHEBANG_V1
        if [ "${'$'}1" = "-h" ] || [ "${'$'}1" = "--help" ]; then
        	echo 'Usage: termux-clipboard-set [text]'
        	exit 0
        fi
        if [ ${'$'}# -gt 0 ]; then TEXT="${'$'}*"; else TEXT="$(cat)"; fi
        IN="${'$'}HOME/.rune-api/clipboard-set.in"
        mkdir -p "$(dirname "${'$'}IN")"
        printf '%s' "${'$'}TEXT" > "${'$'}IN"
        case "${'$'}{RUNE__USER_ID:-}" in ''|*[!0-9]*|0[0-9]*) RUNE__USER_ID=0;; esac
        am broadcast --user "${'$'}RUNE__USER_ID" \
        	-n $component \
        	-a com.eldafen.RUNE_API_CLIPBOARD_SET \
        	--es file "${'$'}IN" > /dev/null 2>&1
        exit ${'$'}?
        """.trimIndent() + "\n"

    /**
     * The old output file is deleted before broadcasting so a stale answer is never printed. The
     * script then polls up to 30 times at 0.1 s, about 3 s in total, preferring the fresh output
     * over the cache. If neither appears, it prints nothing and still exits 0.
     */
    private fun clipboardGetScript(component: String): String = """
        #!/system/bin/sh
        # $MARKER
        # RUNE_PREFIX_SHEBANG_V1
        if [ "${'$'}1" = "-h" ] || [ "${'$'}1" = "--help" ]; then
        	echo 'Usage: termux-clipboard-get'
        	exit 0
        fi
        OUT="${'$'}HOME/.rune-api/clipboard.out"
        CACHE="${'$'}HOME/.rune-api/clipboard.cache"
        mkdir -p "$(dirname "${'$'}OUT")"
        rm -f "${'$'}OUT"
        case "${'$'}{RUNE__USER_ID:-}" in ''|*[!0-9]*|0[0-9]*) RUNE__USER_ID=0;; esac
        am broadcast --user "${'$'}RUNE__USER_ID" \
        	-n $component \
        	-a com.eldafen.RUNE_API_CLIPBOARD_GET \
        	--es out "${'$'}OUT" > /dev/null 2>&1
        i=0
        while [ "${'$'}i" -lt 30 ]; do
        	if [ -s "${'$'}OUT" ]; then printf '%s\n' "$(cat "${'$'}OUT")"; exit 0; fi
        	if [ -s "${'$'}CACHE" ]; then printf '%s\n' "$(cat "${'$'}CACHE")"; exit 0; fi
        	sleep 0.1
        	i=$((i + 1))
        done
        exit 0
        """.trimIndent() + "\n"

    /**
     * Option parsing stops at the first non-option word, and an unknown dash option consumes only
     * itself. An existing file argument becomes an absolute path through cd and pwd, because the
     * app resolves the path without the shell's working directory. Otherwise stdin is saved to the
     * share inbox, and with the default send action it goes out as inline text. A failed broadcast
     * exits with am's status before the confirmation line.
     */
    private fun shareScript(component: String): String = """
        #!/system/bin/sh
        # $MARKER
        # RUNE_PREFIX_SHEBANG_V1
        ACTION=send
        TITLE=""
        while [ ${'$'}# -gt 0 ]; do
        	case "${'$'}1" in
        		-a) ACTION="${'$'}2"; shift 2;;
        		-t) TITLE="${'$'}2"; shift 2;;
        		-h|--help)
        			echo 'Usage: termux-share [-a send|view|edit] [-t title] [file]'
        			echo '  or: echo text | termux-share'
        			exit 0;;
        		-*) shift;;
        		*) break;;
        	esac
        done
        case "${'$'}{RUNE__USER_ID:-}" in ''|*[!0-9]*|0[0-9]*) RUNE__USER_ID=0;; esac
        if [ ${'$'}# -gt 0 ] && [ -f "${'$'}1" ]; then
        	FILE="$(cd "$(dirname "${'$'}1")" && pwd)/$(basename "${'$'}1")"
        else
        	FILE="${'$'}HOME/rune-share-inbox/share.txt"
        	mkdir -p "$(dirname "${'$'}FILE")"
        	cat > "${'$'}FILE"
        fi
        am broadcast --user "${'$'}RUNE__USER_ID" \
        	-n $component \
        	-a com.eldafen.RUNE_API_SHARE \
        	--es file "${'$'}FILE" --es action "${'$'}ACTION" --es title "${'$'}TITLE" > /dev/null 2>&1 || exit ${'$'}?
        echo "Share sent (chooser may open on phone)"
        exit ${'$'}?
        """.trimIndent() + "\n"
}
