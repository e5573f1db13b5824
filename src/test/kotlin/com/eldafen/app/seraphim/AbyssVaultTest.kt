/*
 * Tests the vault that quarantines risky apps and files. Sealing an app blocks its network through
 * NetShieldController rules and stores an encrypted sample, and releasing undoes both. LakeOfFire
 * burns entries and drops stale shield rules. MichaelsSweep plans and seals high-risk apps.
 * Subjects are built with Fx, scored by SeraphimScanner or SeraphimFileScanner, then passed to
 * AbyssVault. Outcomes are read back from the saved config's abyss_entries and net_shield rules.
 */
package com.eldafen.app.seraphim

import android.Manifest.permission.READ_SMS
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.content.Intent
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.AbyssEntry
import com.eldafen.app.engine.netshield.NetShieldController
import com.eldafen.app.engine.seraphim.AbyssSampleStore
import com.eldafen.app.engine.seraphim.AbyssVault
import com.eldafen.app.engine.seraphim.AbyssVaultCrypto
import com.eldafen.app.engine.seraphim.LakeOfFire
import com.eldafen.app.engine.seraphim.MichaelsSweep
import com.eldafen.app.engine.seraphim.SeraphimFileScanner
import com.eldafen.app.engine.seraphim.SeraphimScanner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AbyssVaultTest {

    /**
     * A getter, so each use reads the current test's Robolectric application.
     */
    private val ctx get() = Fx.app

    /**
     * Runs before every test, because sealing encrypts samples with keys from an AndroidKeyStore
     * provider that Robolectric lacks.
     */
    @Before
    fun keystore() = FakeAndroidKeyStore.install()

    /**
     * Installs a sideloaded app with install, overlay and SMS permissions and returns its package
     * name; SeraphimAppsTest scores this same setup at 55, HIGH risk.
     */
    private fun riskyApp(pkg: String = "com.drop.helper") = pkg.also {
        Fx.installApp(it, "Flash Helper", REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, READ_SMS, installer = "com.sketchy.market")
    }

    /**
     * Scores the risky app and seals it; either step giving null fails the test at !!.
     */
    private fun sealedApp(): AbyssEntry =
        AbyssVault.seal(ctx, SeraphimScanner(ctx).scorePackage(riskyApp())!!).entry!!

    /**
     * Writes the file to Downloads, runs an actionable scan and picks the finding for that exact
     * path; first throws if the file was not flagged.
     */
    private fun fileFinding(name: String, body: ByteArray) = Fx.download(name, body).let { file ->
        SeraphimFileScanner(ctx).scanActionable().findings.first { it.path == file.absolutePath }
    }

    /**
     * Reads the entry back from the saved config, so status changes made after sealing are seen.
     */
    private fun entry(id: String) = Fx.config().abyss_entries.first { it.id == id }

    @Test
    fun sealCutsTheAppAndReleaseLetsItBackOnline() {
        val entry = sealedApp()
        val rule = Fx.config().net_shield.app_rules.getValue(entry.package_name)
        // A sealed app has both Wi-Fi and mobile access denied in its shield rule.
        assertFalse(rule.allow_wifi || rule.allow_mobile)
        assertTrue(AbyssVault.isSealed(entry.package_name))
        // The metadata sample is encrypted at rest.
        val blob = AbyssSampleStore.sampleFile(ctx, entry.id).readBytes()
        // Reading the bytes as ISO-8859-1 maps every byte to one char, so a plain-text VOID_WALKER
        // anywhere in the blob would be found.
        assertTrue(AbyssVaultCrypto.isEncryptedBlob(blob) && !String(blob, Charsets.ISO_8859_1).contains("VOID_WALKER"))
        // Sealing an already sealed package is refused.
        assertFalse(AbyssVault.seal(ctx, SeraphimScanner(ctx).scorePackage(entry.package_name)!!).ok)

        assertTrue(AbyssVault.release(ctx, entry.package_name).ok)
        val after = Fx.config().net_shield.app_rules.getValue(entry.package_name)
        assertTrue(after.allow_wifi && after.allow_mobile)
        assertEquals(AbyssEntry.STATUS_RELEASED, entry(entry.id).status)
    }

    @Test
    fun sealFileVaultsAnEncryptedCopyAndReleaseRestoresIt() {
        // 3000 bytes cycling through 0 to 250 give a varied body that is compared byte for byte
        // after the restore.
        val body = ByteArray(3000) { (it % 251).toByte() }
        val finding = fileFinding("invoice.pdf.apk", body)

        val entry = AbyssVault.sealFile(ctx, finding).entry!!
        val original = java.io.File(finding.path)
        // Sealing a file moves it into the vault: the original is removed and a binary sample is
        // kept.
        assertFalse(original.exists())
        assertTrue(AbyssSampleStore.hasBinarySample(ctx, entry.id))

        // File entries are released through their package_name, the same as apps.
        assertTrue(AbyssVault.release(ctx, entry.package_name).ok)
        assertArrayEquals(body, original.readBytes())
        assertFalse(AbyssSampleStore.sampleFile(ctx, entry.id).exists())
        assertEquals(AbyssEntry.STATUS_RELEASED, entry(entry.id).status)
    }

    @Test
    fun sealingAFileTooLargeToSampleKeepsTheOriginal() {
        val finding = fileFinding("movie.apk", ByteArray(600))
        val original = java.io.File(finding.path)
        // Grows the file to 49 MiB (49 shl 20 = 51,380,224 bytes), too large to sample, so sealing
        // keeps metadata only and leaves the original in place.
        java.io.RandomAccessFile(original, "rw").use { it.setLength(49L shl 20) }
        val result = AbyssVault.sealFile(ctx, finding)
        // The vault's message is the assertion text, so a failure shows the vault's reason.
        assertTrue(result.message, result.ok && result.message.contains("metadata only"))
        assertTrue(original.exists())
    }

    @Test
    fun sealAndBurnLeavesNoSampleNoKeyAndNoFile() {
        val finding = fileFinding("dropper.apk", ByteArray(500))
        val result = AbyssVault.sealAndBurnFile(ctx, finding)
        val id = result.entry!!.id
        assertTrue(result.message, result.ok)
        assertEquals(AbyssEntry.STATUS_CONSUMED, entry(id).status)
        assertFalse(AbyssSampleStore.sampleFile(ctx, id).exists())
        // No alias in the fake key store ends with the entry id, so the entry's key was removed
        // along with its sample.
        assertFalse(FakeAndroidKeyStore.keys.keys.any { it.endsWith(id) })
        assertFalse(java.io.File(finding.path).exists())
        // A consumed entry can no longer be released.
        assertFalse(AbyssVault.release(ctx, result.entry!!.package_name).ok)
    }

    @Test
    fun abyssListsSealedNewestFirstAndRestorableReleasedFiles() {
        val first = AbyssVault.sealFile(ctx, fileFinding("a.apk", ByteArray(400))).entry!!
        // The short sleep gives the two seals distinct times, which the newest-first order relies
        // on.
        Thread.sleep(5)
        val second = AbyssVault.sealFile(ctx, fileFinding("b.apk", ByteArray(401))).entry!!
        assertEquals(listOf(second.id, first.id), AbyssVault.sealedEntries().map { it.id })

        // A released file whose sample is still in the vault (an interrupted restore) is listed
        // for Restore, and release retries it.
        EldaFenApp.instance.configStore.update { c ->
            c.copy(abyss_entries = c.abyss_entries.map { if (it.id == first.id) it.copy(status = AbyssEntry.STATUS_RELEASED) else it })
        }
        assertEquals(listOf(first.id), AbyssVault.restorableFileEntries(ctx).map { it.id })
        // Release retries the restore, so the file is back at first.path and drops out of the
        // restorable list.
        assertTrue(AbyssVault.release(ctx, first.package_name).ok)
        assertTrue(java.io.File(first.path).exists())
        assertTrue(AbyssVault.restorableFileEntries(ctx).isEmpty())
    }

    @Test
    fun lakeOfFireBurnsASealedAppAndOpensTheUninstaller() {
        val entry = sealedApp()
        val result = LakeOfFire.consume(ctx, entry.id)

        assertTrue(result.message, result.ok && result.uninstallLaunched)
        // Robolectric records started activities, so the uninstall request is checked without a
        // real uninstaller.
        val launched = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, launched.action)
        assertEquals("package:${entry.package_name}", launched.dataString)
        assertEquals(AbyssEntry.STATUS_CONSUMED, entry(entry.id).status)
        assertFalse(AbyssSampleStore.sampleFile(ctx, entry.id).exists())
        // Consuming the same entry a second time fails.
        assertFalse(LakeOfFire.consume(ctx, entry.id).ok)
    }

    @Test
    fun purgeDropsRulesOfAppsNoLongerInstalled() {
        val installed = riskyApp()
        // One blocking rule for an installed package and one for a package that was never
        // installed.
        NetShieldController.updateRule(installed, false, false)
        NetShieldController.updateRule("com.gone.app", false, false)

        LakeOfFire.purgeOrphanShieldRules(ctx)

        assertEquals(setOf(installed), Fx.config().net_shield.app_rules.keys)
    }

    @Test
    fun michaelSealsOnlyHighRiskSealableApps() {
        riskyApp("com.drop.helper")
        // This app scores 41 in SeraphimAppsTest, against 55 for the helper; only the helper goes
        // into the plan.
        Fx.installApp("com.drop.overlay", "Overlay", SYSTEM_ALERT_WINDOW, REQUEST_INSTALL_PACKAGES)

        val plan = MichaelsSweep.plan(ctx)
        assertEquals(listOf("com.drop.helper"), plan.targets.map { it.packageName })
        val result = MichaelsSweep.execute(ctx, plan.targets)

        assertEquals(1, result.sealed)
        assertTrue(AbyssVault.isSealed("com.drop.helper"))
        assertFalse(AbyssVault.isSealed("com.drop.overlay"))
    }
}
