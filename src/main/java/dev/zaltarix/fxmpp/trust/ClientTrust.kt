package dev.zaltarix.fxmpp.trust

import android.os.Build
import android.util.Base64
import android.util.Log
import java.security.cert.X509Certificate
import java.util.regex.Pattern
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.UnparsedIQ

/**
 * Client-side attestation handshake backed by the Android keystore (see [ClientTrustManager]).
 *
 * Flow once the connection is bound:
 *  1. The client sends a `get` [TrustIq] and reads `<nonce>` and `<jid>` from the server's result.
 *  2. The client rotates a fresh keystore key bound to that nonce, collects its Key-Attestation chain,
 *     and signs `"syria-clienttrust-v1|JID|nonceBase64"`.
 *  3. The client sends a `set` [TrustIq] carrying `keyid`, `nonce`, `sig` and one `cert` per chain entry.
 *
 * Replies are matched by stanza id. Failures are not thrown; the outcome is reported in [Result].
 */
object ClientTrust {

    /** Result of an attestation attempt, for status / reporting. */
    data class Result(val trusted: Boolean, val reason: String)

    private const val TAG = "SyriaTrust"

    private const val IQ_TIMEOUT_MS = 20_000L
    /**
     * Set by requestNonce and sendVerification so that attest can report why a null or false
     * result came back. Each call resets it to the default first.
     */
    private var lastNonceFailure: String = "nonce-request-failed"
    private var lastVerifyFailure: String = "verify-rejected"

    /**
     * Runs up to two attestation attempts, each with a fresh nonce and key, and returns the outcome.
     */
    fun attest(connection: XMPPConnection): Result {
        Log.i(
            TAG,
            "attest:start connected=${connection.isConnected} authenticated=${connection.isAuthenticated}",
        )
        if (!ClientTrustManager.isSupported()) {
            Log.w(TAG, "attest:skipped reason=attestation-unsupported sdk=${Build.VERSION.SDK_INT}")
            return Result(false, "attestation-unsupported")
        }
        if (connection.user == null) {
            Log.w(TAG, "attest:skipped reason=not-bound")
            return Result(false, "not-bound")
        }
        var lastReason = "attestation-failed"
        // A return@repeat only ends the current attempt, and the next one starts with a new nonce.
        // lastReason keeps the most recent failure, so the second attempt's reason is the one
        // reported.
        repeat(2) { attempt ->
            try {
                val nonceData = requestNonce(connection)
                if (nonceData == null) {
                    lastReason = lastNonceFailure
                    Log.w(TAG, "attest:nonce-request failed attempt=${attempt + 1} reason=$lastReason")
                    return@repeat
                }
                val (nonceB64, jid) = nonceData
                val nonce = try {
                    // An invalid Base64 string throws IllegalArgumentException, which is reported
                    // as bad-nonce rather than as the generic exception reason.
                    Base64.decode(nonceB64, Base64.NO_WRAP)
                } catch (e: Exception) {
                    lastReason = "bad-nonce"
                    return@repeat
                }
                if (nonce.size < 16) {
                    lastReason = "short-nonce"
                    Log.w(TAG, "attest:nonce rejected reason=$lastReason")
                    return@repeat
                }

                // The key must be rotated before the chain, signature and keyId are read. All
                // three then come from the key whose certificate carries this nonce.
                ClientTrustManager.rotateKey(nonce)
                val chain = ClientTrustManager.certificateChain()
                if (!ClientTrustManager.hasAttestationChain(chain)) {
                    lastReason = "no-attestation-chain"
                    Log.w(TAG, "attest:stopped reason=$lastReason chainSize=${chain.size}")
                    return@repeat
                }

                // The signature covers the nonce in its Base64 text form as received, not the
                // decoded bytes. The jid is the one the server returned.
                val sig = ClientTrustManager.sign(ClientTrustManager.signingPayload(jid, nonceB64))
                val keyId = ClientTrustManager.keyId()

                val ok = sendVerification(connection, keyId, nonceB64, sig, chain)
                if (ok) {
                    Log.i(TAG, "attest:success")
                    return Result(true, "trusted")
                } else {
                    lastReason = lastVerifyFailure
                    Log.w(TAG, "attest:rejected by server")
                }
            } catch (e: Exception) {
                // A null message leaves the reason as just the class name and a colon, for example
                // "IllegalStateException:".
                lastReason = "${e.javaClass.simpleName}:${e.message ?: ""}"
                Log.e(TAG, "attest:error reason=$lastReason", e)
            }
        }
        Log.w(TAG, "attest:failed reason=$lastReason")
        return Result(false, lastReason)
    }

    /** Sends the client nonce request to the server and waits for the same-id nonce payload. */
    private fun requestNonce(conn: XMPPConnection): Pair<String, String>? {
        // Resetting here stops a reason left over from an earlier call from being reported.
        lastNonceFailure = "nonce-request-failed"
        val iq = TrustIq(IQ.Type.get)
        // The collector is created before sending so a quick reply is not missed.
        val collector = conn.createStanzaCollector(StanzaIdFilter(iq.stanzaId))
        try {
            Log.i(TAG, "nonce:send id=${iq.stanzaId} xml=${iq.toXML()}")
            conn.sendStanza(iq)
            // nextResult returns null after the timeout. A non-IQ reply with a matching id is
            // treated the same way.
            val reply = collector.nextResult(IQ_TIMEOUT_MS) as? IQ
            if (reply == null) {
                lastNonceFailure = "nonce-timeout"
                return null
            }
            if (reply.type != IQ.Type.result) {
                lastNonceFailure = "nonce-reply-${reply.type}:${reply.toXML()}"
                Log.w(TAG, lastNonceFailure)
                return null
            }
            val inner = innerXml(reply)
            val nonce = firstTag(inner, "nonce")
            if (nonce == null) {
                lastNonceFailure = "nonce-missing:${reply.toXML()}"
                return null
            }
            val jid = firstTag(inner, "jid")
            if (jid == null) {
                lastNonceFailure = "jid-missing:${reply.toXML()}"
                return null
            }
            Log.i(TAG, "nonce:received jid=$jid")
            return nonce to jid
        } finally {
            // Cancelling in finally removes the collector even when sending or parsing throws.
            collector.cancel()
        }
    }

    private fun sendVerification(
        conn: XMPPConnection,
        keyId: String,
        nonceB64: String,
        sig: ByteArray,
        chain: List<X509Certificate>,
    ): Boolean {
        lastVerifyFailure = "verify-rejected"
        val iq = TrustIq(IQ.Type.set)
        iq.add("keyid", keyId)
        iq.add("nonce", nonceB64)
        iq.add("sig", Base64.encodeToString(sig, Base64.NO_WRAP))
        // Each chain entry becomes one cert element, in the keystore's leaf-first order.
        for (cert in chain) iq.add("cert", Base64.encodeToString(cert.encoded, Base64.NO_WRAP))

        // The collector is created before sending so that a quick reply is not missed.
        val collector = conn.createStanzaCollector(StanzaIdFilter(iq.stanzaId))
        try {
            Log.i(TAG, "verify:send id=${iq.stanzaId} certs=${chain.size}")
            conn.sendStanza(iq)
            val reply = collector.nextResult(IQ_TIMEOUT_MS) as? IQ
            if (reply == null) {
                lastVerifyFailure = "verify-timeout"
                return false
            }
            Log.i(TAG, "verify:reply type=${reply.type}")
            if (reply.type != IQ.Type.result) {
                lastVerifyFailure = "verify-reply-${reply.type}:${reply.toXML()}"
            }
            // Any reply type other than result counts as a rejection.
            return reply.type == IQ.Type.result
        } finally {
            collector.cancel()
        }
    }

    /**
     * Returns the child XML of [iq] as text: the raw content for an [UnparsedIQ], otherwise the
     * serialized child element. Empty when nothing is available or serialization fails.
     */
    private fun innerXml(iq: IQ): String {
        // Null content gives an empty string, which then fails the nonce lookup as nonce-missing.
        if (iq is UnparsedIQ) return iq.content?.toString() ?: ""
        return try {
            iq.childElementXML?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** Returns `<tag>value</tag>` when present and non-blank, else null. */
    private fun firstTag(s: String, tag: String): String? {
        // The tag name is quoted, so it is matched literally. Only the first attribute-free
        // element whose text has no '<' matches. For example, "<nonce> QUJD </nonce>" gives
        // "QUJD", and "<nonce>  </nonce>" gives null.
        val m = Pattern.compile("<${Pattern.quote(tag)}>([^<]*)</${Pattern.quote(tag)}>").matcher(s)
        return if (m.find()) m.group(1).trim().ifEmpty { null } else null
    }
}
