/*
 * Seeds Robolectric with what the Seraphim tests score: installed packages through the shadowed
 * package manager, files in public Downloads, and the app's saved config. Each member works on the
 * current Robolectric application, so it is meant for use inside a Robolectric test.
 */
package com.eldafen.app.seraphim

import android.app.Application
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Environment
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.VoidConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** Shared set-up for the Seraphim tests: installed packages, public files and the saved config. */
internal object Fx {
    /** The EICAR anti-virus test string, listed by digest in SeraphimKnownBad. */
    const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

    /**
     * A getter, because Robolectric creates a fresh application for each test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun installApp(
        pkg: String,
        label: String,
        vararg perms: String,
        installer: String = "",
        flags: Int = 0,
        apk: File? = null,
        services: Array<ServiceInfo>? = null,
        receivers: Array<ActivityInfo>? = null,
    ) {
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            this.flags = flags
            // Points at the given APK so its contents can be hashed; without one, sourceDir stays
            // null.
            sourceDir = apk?.absolutePath
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(
            PackageInfo().apply {
                packageName = pkg
                applicationInfo = info
                // Copies the vararg permissions into a new String array.
                requestedPermissions = arrayOf(*perms)
                // Components are tied back to this package and its ApplicationInfo, as the
                // platform's own package info is.
                this.services = services?.onEach { it.packageName = pkg; it.applicationInfo = info }
                this.receivers = receivers?.onEach { it.packageName = pkg; it.applicationInfo = info }
                versionName = "1.0"
            },
        )
        // An empty installer records no install source, which the scanner treats as an unknown
        // installer; a given one is set as both installer and initiator.
        if (installer.isNotEmpty()) pm.setInstallSourceInfo(pkg, installer, installer)
    }

    /** Also gives Robolectric an external storage volume, which isExternalStorageManager reads. */
    fun download(name: String, body: ByteArray): File {
        ShadowEnvironment.addExternalDir("emulated")
        // Creates the Downloads folder if needed and overwrites any file of the same name.
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
            .apply { parentFile!!.mkdirs(); writeBytes(body) }
    }

    /**
     * Loads the saved config afresh on every call, so it reflects writes made since the last read.
     */
    fun config(): VoidConfig = EldaFenApp.instance.configStore.load()
}
