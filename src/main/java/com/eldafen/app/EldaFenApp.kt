/*
 * Builds the app-wide config, persona and billing objects once per process and exposes the
 * application through a static instance. onCreate seeds the stored config with preset tripwires on
 * first run, or makes sure the presets exist on later runs. It then starts the rune bootstrap
 * install on an IO coroutine and the prefix setup on a dedicated handler thread. After that it
 * restarts the monitor, net shield and schedules according to the saved flags, resumes pending
 * enrichment, and registers a runtime receiver for package installs and updates.
 */
package com.eldafen.app

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import com.eldafen.app.billing.BillingManager
import com.eldafen.app.data.ConfigStore
import com.eldafen.app.data.IntrusionEnricher
import com.eldafen.app.data.PersonaRepository
import com.eldafen.app.data.PresetTripwires
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.engine.netshield.NetShieldController
import com.eldafen.app.engine.rune.RuneBootstrapInstaller
import com.eldafen.app.engine.rune.RunePaths
import com.eldafen.app.receiver.SeraphimInstallReceiver
import com.eldafen.app.schedule.ScheduleScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EldaFenApp : Application() {
    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException;
     * only this class can reassign it.
     */
    lateinit var configStore: ConfigStore
        private set
    lateinit var personaRepository: PersonaRepository
        private set
    lateinit var billingManager: BillingManager
        private set

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others launched in this
     * scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Started when the object is built and never quit, so posted tasks run one at a time on this
     * thread for the life of the process.
     */
    private val runeSetupThread = HandlerThread("rune-setup").apply { start() }
    private val runeSetupHandler = Handler(runeSetupThread.looper)

    override fun onCreate() {
        super.onCreate()
        instance = this
        configStore = ConfigStore(this)
        personaRepository = PersonaRepository(this)
        billingManager = BillingManager(this)
        billingManager.start()

        // First run: the default config from load() is saved with preset tripwires. Later runs
        // keep the user's config and only make sure the presets are present.
        if (!configStore.exists()) {
            configStore.save(
                configStore.load().copy(
                    tripwires = PresetTripwires.defaults(),
                ),
            )
        } else {
            configStore.ensurePresets()
        }

        val installCtx = applicationContext
        // The install runs off the main thread, and its empty callback discards any progress
        // reports.
        appScope.launch(Dispatchers.IO) {
            if (!RunePaths.isInstalled(installCtx)) {
                RuneBootstrapInstaller.install(installCtx) { }
            }
        }
        // Runs on the rune-setup thread rather than in the IO coroutine above.
        runeSetupHandler.post {
            RuneBootstrapInstaller.ensurePrefixConfigured(installCtx)
        }

        // Loaded again after the possible save above, so a first run sees the seeded config.
        val cfg = configStore.load()
        if (cfg.smart_armed) {
            TripwireMonitorService.sync(this)
        }
        if (cfg.net_shield.enabled) {
            NetShieldController.sync(this)
        }
        ScheduleScheduler.sync(this)
        IntrusionEnricher.resumePending()
        // Android 8+ hands other apps' package broadcasts only to receivers registered in code.
        ContextCompat.registerReceiver(
            this,
            SeraphimInstallReceiver(),
            IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                // Package broadcasts carry package: URIs, and a filter with no data scheme would
                // not match them.
                addDataScheme("package")
            },
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    companion object {
        lateinit var instance: EldaFenApp
            private set
    }
}
