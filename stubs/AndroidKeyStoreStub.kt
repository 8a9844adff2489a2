// Stand-in for the device's Android keystore with Key Attestation: a JCA provider named
// "AndroidKeyStore" that makes real EC keys and a two-certificate chain (leaf carrying the
// attestation challenge, signed by a stand-in attestation root). Tests and the example install it.
package dev.zaltarix.fxmpp.trust.stubs

import android.security.keystore.KeyGenParameterSpec
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Stand-in Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /**
     * Entries live only in this process's memory and are shared by every installed instance.
     * getCertificate, aliases, size and the setters throw here, unlike the Android keystore, which
     * keeps keys across runs and answers these calls.
     */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        /**
         * The key returned is an ordinary software EC key whose material can be read, unlike the
         * Android keystore, where private key material stays inside the keystore.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.second?.toTypedArray()
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineGetCertificate(alias: String): Certificate = unsupported()
        override fun engineGetCreationDate(alias: String): Date = unsupported()
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineAliases(): java.util.Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = unsupported()
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        /** Makes the key on the spec's curve and stores it with its attestation chain under the alias. */
        override fun generateKeyPair(): KeyPair {
            // Only the alias, the curve and the challenge are taken from the spec. Purposes,
            // digests and other restrictions are ignored, whereas the Android keystore enforces
            // them when the key is used.
            val pair = ecPair(spec.algorithmParameterSpec as ECGenParameterSpec)
            val description = DERSequence(arrayOf<ASN1Encodable>(
                ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                DEROctetString(spec.attestationChallenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
            ))
            val leaf = certificate("CN=Android Keystore Key", pair.public, description)
            entries[spec.keystoreAlias] = pair.private to listOf(leaf, root.second)
            return pair
        }
    }

    companion object {
        private val entries = mutableMapOf<String, Pair<PrivateKey, List<X509Certificate>>>()
        private const val ROOT_NAME = "CN=Stand-in Attestation Root"
        private val root by lazy {
            val pair = ecPair(ECGenParameterSpec("secp256r1"))
            pair to certificate(ROOT_NAME, pair.public, null, pair.private)
        }

        /** Puts the stand-in in place, as the device's system would have. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }

        private fun unsupported(): Nothing = throw UnsupportedOperationException()

        private fun ecPair(curve: ECGenParameterSpec): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()

        private fun certificate(
            subject: String,
            key: PublicKey,
            attestation: ASN1Encodable?,
            signer: PrivateKey = root.first.private,
        ): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                X500Name(ROOT_NAME), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000L * 365),
                X500Name(subject), key,
            )
            if (attestation != null) builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation)
            val signed = builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer))
            return JcaX509CertificateConverter().getCertificate(signed)
        }
    }
}
