// Stand-in for the device keystore ("AndroidKeyStore"), which Robolectric does not have.
// A plain JCA provider: KeyStore and KeyGenerator "AES" that keep each AES key in memory under its
// alias, the way chiavecifraturafnz (Utilita.kt) uses the real one. Test code only; main code
// is unchanged. Install with installaandroidkeystorefnz() in each test setup and in the start.
package it.dortalin.mail

import android.security.keystore.KeyGenParameterSpec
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

object ChiaviAndroidKeyStore {
    val chiavi = HashMap<String, SecretKey>()
}

class KeyStoreSpiMemoria : KeyStoreSpi() {
    /**
     * Returns the key as stored, so getEncoded gives the raw bytes; secret keys from the real
     * AndroidKeyStore are not exportable and give null there.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = ChiaviAndroidKeyStore.chiavi[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the current time on each call, not the time the key was stored, as the real keystore
     * does.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (engineContainsAlias(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        ChiaviAndroidKeyStore.chiavi[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        ChiaviAndroidKeyStore.chiavi[alias] = SecretKeySpec(key, "AES")
    }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { ChiaviAndroidKeyStore.chiavi.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(ChiaviAndroidKeyStore.chiavi.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = ChiaviAndroidKeyStore.chiavi.containsKey(alias)
    override fun engineSize(): Int = ChiaviAndroidKeyStore.chiavi.size
    override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class KeyGeneratorSpiMemoria : KeyGeneratorSpi() {
    private var alias = ""
    private var bit = 256
    private var casuale = SecureRandom()

    override fun engineInit(random: SecureRandom?) { if (random != null) casuale = random }
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        // Only the alias and key size are taken from the spec; purposes, block modes and padding
        // are ignored, so a use the real keystore would refuse succeeds here.
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) bit = spec.keySize
        engineInit(random)
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) { bit = keysize; engineInit(random) }
    override fun engineGenerateKey(): SecretKey {
        val byte = ByteArray(bit / 8).also { casuale.nextBytes(it) }
        val chiave = SecretKeySpec(byte, "AES")
        if (alias.isNotEmpty()) ChiaviAndroidKeyStore.chiavi[alias] = chiave
        return chiave
    }
}

class ProviderAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the device keystore") {
    init {
        putService(ServizioDiretto(this, "KeyStore", "AndroidKeyStore") { KeyStoreSpiMemoria() })
        putService(ServizioDiretto(this, "KeyGenerator", "AES") { KeyGeneratorSpiMemoria() })
    }

    // Builds the SPI directly, so no class loader lookup by name is needed inside a Robolectric sandbox.
    private class ServizioDiretto(p: Provider, tipo: String, algoritmo: String, val crea: () -> Any) :
        Service(p, tipo, algoritmo, ProviderAndroidKeyStore::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = crea()
    }
}

// Each Robolectric sandbox has its own classes: the previous copy is replaced, and added last.
fun installaandroidkeystorefnz() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(ProviderAndroidKeyStore())
}
