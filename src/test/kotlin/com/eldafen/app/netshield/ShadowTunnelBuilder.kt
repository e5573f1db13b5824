package com.eldafen.app.netshield

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * VpnService.Builder for tests: the host JVM lacks the address parser the framework calls and
 * there is no system VPN. It records the apps the service lets bypass the tunnel; establish()
 * opens [tunnel] in place of the TUN, or refuses (null) as without consent.
 */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        bypassing += packageName
        return real
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? =
        tunnel?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }

    companion object {
        val bypassing = mutableListOf<String>()
        var tunnel: File? = null
    }
}
