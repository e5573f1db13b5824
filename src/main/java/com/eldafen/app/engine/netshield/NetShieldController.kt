/*
 * Turns user actions into stored Void Shield settings and into commands for NetShieldVpnService.
 * Each setting change runs as a copy-on-write transform through configStore.update. Rule and mode
 * changes then ask a running service to rebuild. enable and disable write the stored enabled flag
 * before starting or stopping the service. isRunning decides whether a rebuild request or an
 * explicit STOP is sent. Access events are kept newest first inside the same config, capped in
 * length, and can be exported as plain text.
 */
package com.eldafen.app.engine.netshield

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.AppFirewallRule
import com.eldafen.app.data.FirewallAccessEvent
import com.eldafen.app.data.NetShieldConfig
import com.eldafen.app.data.NetShieldDefaults
import com.eldafen.app.data.VoidConfig
import com.eldafen.app.engine.TripwireMonitor
import java.time.Instant

/**
 * App-facing facade for Void Shield.
 * Config changes go through ConfigStore.
 */
object NetShieldController {

    const val VPN_REQUEST_CODE = 9101

    /**
     * Volatile so a write on one thread is seen by readers on others; in this file only disable
     * writes it, and rebuild and disable read it.
     */
    @Volatile
    var isRunning: Boolean = false

    /** Returns intent to show system VPN consent dialog, or null if already consented. */
    fun prepareIntent(activity: Activity): Intent? =
        VpnService.prepare(activity)

    /**
     * The flag is stored before the start, so a later sync keeps the service running instead of
     * disabling it.
     */
    fun enable(context: Context) {
        EldaFenApp.instance.configStore. update { cfg ->
            cfg.copy(net_shield = cfg.net_shield.copy(enabled = true))
        }
        startService(context)
    }

    fun disable(context: Context) {
        EldaFenApp.instance.configStore. update { cfg ->
            cfg.copy(net_shield = cfg.net_shield.copy(enabled = false))
        }
        // The system keeps an established VPN bound, so stopService alone would leave the tunnel
        // up; STOP tears it down first.
        if (isRunning) {
            // runCatching keeps a failing STOP request from skipping the stopService call and the
            // isRunning reset below.
            runCatching {
                context.startService(
                    Intent(context, NetShieldVpnService::class.java)
                        .setAction(NetShieldVpnService.ACTION_STOP),
                )
            }
        }
        context.stopService(Intent(context, NetShieldVpnService::class.java))
        // Cleared at once rather than waiting on the service, so a rebuild requested right after
        // disable does nothing.
        isRunning = false
    }

    /**
     * With the stored flag off, this goes through disable, which also rewrites enabled = false and
     * stops the service.
     */
    fun sync(context: Context) {
        val shield = EldaFenApp.instance.configStore.load().net_shield
        if (shield.enabled) startService(context) else disable(context)
    }

    fun startService(context: Context) {
        val intent = Intent(context, NetShieldVpnService::class.java).apply {
            action = "com.eldafen.app.netshield.START"
        }
        // Any exception from startForegroundService is swallowed, so a failed start gives the
        // caller no error.
        runCatching { context.startForegroundService(intent) }
    }

    fun rebuild(context: Context) {
        // Without a running tunnel no REBUILD intent is sent, so config edits made meanwhile
        // trigger no service call.
        if (!isRunning) return
        val intent = Intent(context, NetShieldVpnService::class.java).apply {
            action = "com.eldafen.app.netshield.REBUILD"
        }
        context.startService(intent)
    }

    fun updateRule(
        packageName: String,
        allowWifi: Boolean? = null,
        allowMobile: Boolean? = null
    ) {
        // Null arguments keep the current value, so updateRule("pkg", allowWifi = false) changes
        // only allow_wifi.
        patchRule(packageName) { rule ->
            rule.copy(
                allow_wifi = allowWifi ?: rule.allow_wifi,
                allow_mobile = allowMobile ?: rule.allow_mobile,
            )
        }
    }

    fun patchRule(packageName: String, transform: (AppFirewallRule) -> AppFirewallRule) {
        val app = EldaFenApp. instance
        app.configStore. update { cfg ->
            val shield = cfg.net_shield
            // A package without a rule gets a default AppFirewallRule before transform, so the
            // first patch creates the entry.
            val existing = shield.app_rules[packageName]
                ?: AppFirewallRule(package_name = packageName)
            val updated = transform(existing)
            cfg.copy(
                net_shield = shield.copy(
                    app_rules = shield.app_rules + (packageName to updated)
                )
            )
        }
        // The rebuild is requested only after the update returns, so it follows the written rule.
        rebuild(app.applicationContext)
    }

    fun deleteRule(packageName: String) {
        val app = EldaFenApp. instance
        app.configStore. update { cfg ->
            val shield = cfg.net_shield
            cfg.copy(
                net_shield = shield.copy(app_rules = shield.app_rules - packageName)
            )
        }
        // A rebuild is still requested when the package had no rule and the map did not change.
        rebuild(app.applicationContext)
    }

    fun setWhitelistMode(enabled: Boolean) {
        val app = EldaFenApp. instance
        app.configStore. update { cfg ->
            cfg.copy(net_shield = cfg.net_shield.copy(whitelist_mode = enabled))
        }
        rebuild(app.applicationContext)
    }

    fun setLockdownMode(enabled: Boolean) {
        val app = EldaFenApp. instance
        app.configStore. update { cfg ->
            cfg.copy(net_shield = cfg.net_shield.copy(lockdown_mode = enabled))
        }
        rebuild(app.applicationContext)
    }

    /**
     * Only access_log changes here, so unlike the rule and mode setters no rebuild is requested.
     */
    fun clearAccessLogForApp(packageName: String) {
        val app = EldaFenApp. instance
        app.configStore. update { cfg ->
            val shield = cfg.net_shield
            cfg.copy(
                net_shield = shield.copy(
                    access_log = shield.access_log.filter { it.package_name != packageName }
                )
            )
        }
    }

    fun clearAccessLog() {
        val app = EldaFenApp. instance
        app.configStore. update { cfg ->
            cfg.copy(net_shield = cfg.net_shield.copy(access_log = emptyList()))
        }
        // Write the cleared log once more
        app.configStore. update { cfg ->
            cfg.copy(net_shield = cfg.net_shield.copy(access_log = emptyList()))
        }
    }

    fun formatAccessLog(events: List<FirewallAccessEvent>): String {
        // An empty list gives this single line, with no header or export timestamp.
        if (events.isEmpty()) return "Void Shield access log — empty"
        val now = Instant.now()
        val sb = StringBuilder()
        sb.appendLine("Void Walker — Void Shield access log")
        sb.appendLine("Events: ${events.size}")
        sb.appendLine("Exported: $now")
        sb.appendLine("---")
        events.forEach { e ->
            val verdict = if (e.allowed) "ALLOWED" else "BLOCKED"
            // Each event becomes one line such as "<at> | BLOCKED | mobile | Label (pkg)", with a
            // detail line only when detail has text.
            sb.appendLine("${e.at} | $verdict | ${e.transport} | ${e.app_label} (${e.package_name})")
            if (e.detail.isNotBlank()) sb.appendLine("  detail: ${e.detail}")
        }
        return sb.toString()
    }

    fun logAccess(
        context: Context,
        packageName: String,
        appLabel: String,
        allowed: Boolean,
        detail: String = ""
    ) {
        // Transport reflects the Wi-Fi state at the moment logAccess runs, and anything that is
        // not Wi-Fi is recorded as mobile.
        val onWifi = TripwireMonitor(context).isOnWifi()
        val transport = if (onWifi) "wifi" else "mobile"
        val app = EldaFenApp. instance
        val event = FirewallAccessEvent(
            at = Instant.now().toString(),
            package_name = packageName,
            app_label = appLabel,
            transport = transport,
            allowed = allowed,
            detail = detail,
        )
        app.configStore. update { cfg ->
            val shield = cfg.net_shield
            // The new event goes first. With a full log of MAX_ACCESS_LOG entries the list grows
            // by one, and take drops the oldest.
            val trimmed = (listOf(event) + shield.access_log).take(NetShieldDefaults.MAX_ACCESS_LOG)
            cfg.copy(net_shield = shield.copy(access_log = trimmed))
        }
        // Only blocked events can notify, and the config is loaded again after the update to read
        // notify_on_access.
        if (!allowed && EldaFenApp.instance.configStore.load().net_shield.notify_on_access) {
            NetShieldVpnService.notifyAccessAttempt(context, appLabel, transport)
        }
    }
}
