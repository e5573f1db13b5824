/*
 * Registers a JCA provider named AndroidKeyStore whose key store and AES key generator share one
 * in-memory map, so code that makes and looks up keys through the platform key store runs on the
 * JVM. install swaps this provider into java.security.Security. The generator must be initialised
 * with a parameter spec before generateKey, so the key is stored under that spec's alias. The map
 * lives in the companion object, so keys outlast provider instances.
 */
package com.eldafen.app.seraphim

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test-only "AndroidKeyStore" JCA provider (Robolectric ships none): an in-memory key store and an
 * AES key generator that stores each key under the alias of its KeyGenParameterSpec.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test key store") {
    init {
        // JCA looks these service classes up by name and creates them by reflection, so they are
        // public nested classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * Only secret keys are held, so certificate and date queries answer null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * The password and chain are ignored; a key that is not a SecretKey fails the cast.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        /**
         * Raw-byte entries, certificate entries and writing the store to a stream all throw
         * UnsupportedOperationException.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Copies the aliases first, so the enumeration is unaffected by later changes to the map.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        /**
         * A no-op, so that KeyStore.load(null), which must run before any other KeyStore call,
         * succeeds.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        private fun unsupported(): Nothing = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        /**
         * Set only by the init that takes a spec; the other two inits leave it unchanged.
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by name, so a spec from another Robolectric class loader also works.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        /**
         * 32 random bytes make an AES-256 key; it is stored before it is returned, so the key
         * store finds it by alias straight away.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    companion object {
        /**
         * Shared by every Store and AesGenerator instance, and read directly by AbyssVaultTest to
         * check which aliases remain.
         */
        val keys = mutableMapOf<String, SecretKey>()

        fun install() {
            // Removing first keeps a single provider of this name when install runs before each
            // test; addProvider adds nothing and returns -1 if one named AndroidKeyStore is
            // already present.
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
