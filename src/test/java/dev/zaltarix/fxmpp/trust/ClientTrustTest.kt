package dev.zaltarix.fxmpp.trust

import dev.zaltarix.fxmpp.trust.example.AttestExample
import dev.zaltarix.fxmpp.trust.stubs.AndroidKeyStoreStub
import dev.zaltarix.fxmpp.trust.stubs.startTrustServer
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientTrustTest {
    /**
     * Binding port 0 picks a free port, and the socket is closed at once so the server can bind
     * it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @Before
    fun install() = AndroidKeyStoreStub.install()

    private fun attest(trustService: Boolean = true, login: Boolean = true): ClientTrust.Result {
        val server = startTrustServer(port, mapOf("alice" to "secret"), trustService)
        val connection = AttestExample.connect(port, login)
        try {
            return ClientTrust.attest(connection)
        } finally {
            connection.instantShutdown()
            server.stop()
        }
    }

    @Test
    fun loggedInSessionIsTrusted() = assertEquals(ClientTrust.Result(true, "trusted"), attest())

    @Test
    fun connectionWithoutLoginIsNotBound() =
        assertEquals(ClientTrust.Result(false, "not-bound"), attest(login = false))

    @Test
    fun serverWithoutTrustServiceGivesNonceReplyError() {
        val result = attest(trustService = false)
        assertTrue(result.reason, !result.trusted && result.reason.startsWith("nonce-reply-error:"))
    }
}
