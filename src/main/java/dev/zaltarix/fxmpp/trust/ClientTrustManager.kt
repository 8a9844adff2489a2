package dev.zaltarix.fxmpp.trust

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Security
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

/**
 * Generates, stores and uses an EC-P256 signing key in the Android keystore, and collects its
 * Key-Attestation certificate chain. Only signatures over server-supplied nonces cross the wire.
 *
 * A new key-pair is generated for every nonce so the nonce is bound into the new certificate.
 */
object ClientTrustManager {

    /**
     * Every key lives under this one alias, so rotateKey leaves at most one key in the keystore.
     */
    const val ALIAS = "syria_client_trust_v1"
    private const val PROVIDER = "AndroidKeyStore"
    private const val CURVE = "secp256r1"

    /** Whether Key Attestation can be used; always true here. */
    fun isSupported(): Boolean = true

    /** Creates a fresh EC-P256 key bound to [challenge] (the server nonce) for attestation. */
    private fun generateKey(challenge: ByteArray) {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .setAttestationChallenge(challenge)
        kpg.initialize(builder.build())
        kpg.generateKeyPair()
    }

    /**
     * The AndroidKeyStore must be loaded with null before any entry can be read.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /**
     * Throws when no key is stored under ALIAS. attest catches this and reports it as the failure
     * reason.
     */
    private fun privateKey(): PrivateKey = keyStore().getKey(ALIAS, null) as PrivateKey

    /** Leaf-to-root attestation chain of [ALIAS], leaf first. Empty if no key exists. */
    fun certificateChain(): List<X509Certificate> {
        // getCertificateChain returns null when the alias is absent.
        val chain = keyStore().getCertificateChain(ALIAS) ?: return emptyList()
        return chain.map { it as X509Certificate }
    }

    /** Deletes the attestation key if present; errors are ignored. */
    fun deleteKey() {
        try {
            val ks = keyStore()
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        } catch (_: Exception) { /* best-effort */ }
    }

    /**
     * Deletes any previous key and creates a fresh key bound to [challenge].
     * Fails when [isSupported] is false.
     */
    fun rotateKey(challenge: ByteArray) {
        require(isSupported()) { "Key Attestation requires Android 7.0 (API 24) or newer" }
        // Deleting first ensures the old entry and its chain cannot outlive the new key.
        deleteKey()
        generateKey(challenge)
    }

    /**
     * A single certificate is a leaf with no issuer above it, so it is not accepted as an
     * attestation chain.
     */
    fun hasAttestationChain(chain: List<X509Certificate>): Boolean = chain.size >= 2

    /** ECDSA/SHA256 signature over [data] using the keystore private key. */
    fun sign(data: ByteArray): ByteArray {
        val key = privateKey()
        var lastError: Exception? = null
        // Tries each installed provider until one accepts the keystore key.
        for (provider in Security.getProviders()) {
            try {
                val sig = Signature.getInstance("SHA256withECDSA", provider)
                sig.initSign(key)
                sig.update(data)
                return sig.sign()
            } catch (e: Exception) {
                lastError = e
            }
        }
        // This fallback only applies when no providers are installed.
        throw (lastError ?: IllegalStateException("No ECDSA signature provider accepts AndroidKeyStore key"))
    }

    /**
     * The exact byte string the device signs for a given server nonce and authenticated XMPP identity.
     */
    fun signingPayload(sessionJid: String, nonceBase64: String): ByteArray {
        // For example, jid "a@b/c" and nonce "QUJD" give "syria-clienttrust-v1|a@b/c|QUJD" as
        // UTF-8 bytes.
        return "syria-clienttrust-v1|$sessionJid|$nonceBase64".toByteArray(Charsets.UTF_8)
    }

    /** Stable fingerprint of the device key (SHA-256 of the leaf certificate's public key). */
    fun keyId(): String {
        // The result changes on every rotateKey, because a new key pair is generated each time.
        // The 32-byte digest encodes to 44 Base64 characters.
        val leaf = certificateChain().firstOrNull() ?: error("no attestation certificate")
        val digest = MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
