package dev.zaltarix.fxmpp.trust

import android.util.Base64
import dev.zaltarix.fxmpp.trust.stubs.AndroidKeyStoreStub
import dev.zaltarix.fxmpp.trust.stubs.attestationChallenge
import java.security.MessageDigest
import java.security.Signature
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientTrustManagerTest {
    /**
     * Thirty-two bytes 0, 1, …, 31; reversing them gives a second challenge of the same length
     * that differs from the first.
     */
    private val challenge = ByteArray(32) { it.toByte() }

    @Before
    fun install() = AndroidKeyStoreStub.install()

    @Test
    fun rotateKeyMakesChainForChallengeAndReplacesOldKey() {
        ClientTrustManager.rotateKey(challenge)
        val first = ClientTrustManager.certificateChain()
        assertTrue(ClientTrustManager.hasAttestationChain(first))
        // verify throws if the leaf was not signed by the second certificate's key, so reaching
        // the next line is itself the check.
        first[0].verify(first[1].publicKey)
        assertArrayEquals(challenge, attestationChallenge(first[0]))

        ClientTrustManager.rotateKey(challenge.reversedArray())
        val second = ClientTrustManager.certificateChain()
        assertArrayEquals(challenge.reversedArray(), attestationChallenge(second[0]))
        // Differing public keys show that rotation made a new key pair, not just a new certificate
        // for the old key.
        assertNotEquals(first[0].publicKey, second[0].publicKey)
    }

    @Test
    fun signatureVerifiesWithLeafKeyOverPayloadOnly() {
        ClientTrustManager.rotateKey(challenge)
        val sig = ClientTrustManager.sign(ClientTrustManager.signingPayload("a@b/c", "QUJD"))
        // Verifies sig over the UTF-8 bytes of text, so the two assertions below fix the exact
        // payload layout.
        fun verifies(text: String) = Signature.getInstance("SHA256withECDSA").run {
            initVerify(ClientTrustManager.certificateChain()[0].publicKey)
            update(text.toByteArray())
            verify(sig)
        }
        // The payload is the fixed prefix, the JID and the nonce joined by '|'; changing only the
        // resource from c to d must fail verification.
        assertTrue(verifies("syria-clienttrust-v1|a@b/c|QUJD"))
        assertFalse(verifies("syria-clienttrust-v1|a@b/d|QUJD"))
    }

    @Test
    fun keyIdIsLeafKeyDigestAndChangesWithRotation() {
        ClientTrustManager.rotateKey(challenge)
        val leaf = ClientTrustManager.certificateChain()[0]
        val digest = MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded)
        val keyId = ClientTrustManager.keyId()
        assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), keyId)
        // Base64 of 32 digest bytes with NO_WRAP is ceil(32/3) = 11 groups of 4, so 44 characters,
        // the last one padding.
        assertEquals(44, keyId.length)
        // Rotating with the same challenge still yields a new key, so the id must change.
        ClientTrustManager.rotateKey(challenge)
        assertNotEquals(keyId, ClientTrustManager.keyId())
    }

    @Test
    fun deleteKeyLeavesNoKeyAndMayRepeat() {
        ClientTrustManager.rotateKey(challenge)
        val leaf = ClientTrustManager.certificateChain()[0]
        ClientTrustManager.deleteKey()
        assertTrue(ClientTrustManager.certificateChain().isEmpty())
        // Once no key exists, keyId throws IllegalStateException instead of returning a value.
        assertThrows(IllegalStateException::class.java) { ClientTrustManager.keyId() }
        // Deleting an absent key a second time must not throw.
        ClientTrustManager.deleteKey()
        // A lone leaf without its issuer does not count as an attestation chain.
        assertFalse(ClientTrustManager.hasAttestationChain(listOf(leaf)))
    }
}
