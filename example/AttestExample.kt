package dev.zaltarix.fxmpp.trust.example

import dev.zaltarix.fxmpp.trust.ClientTrust
import dev.zaltarix.fxmpp.trust.stubs.AndroidKeyStoreStub
import dev.zaltarix.fxmpp.trust.stubs.DOMAIN
import dev.zaltarix.fxmpp.trust.stubs.standInTrustManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's part: logs in to the trust server and attests the session. Run it under Robolectric
 * as the README says; settings come from the system properties host, port, domain, user, password.
 */
@RunWith(RobolectricTestRunner::class)
class AttestExample {
    @Test
    fun attest() {
        AndroidKeyStoreStub.install()
        val connection = connect(System.getProperty("port", "5222").toInt())
        println(ClientTrust.attest(connection))
        connection.instantShutdown()
    }

    companion object {
        /** Opens a connection to the server on [port], logged in unless [login] is false. */
        fun connect(port: Int, login: Boolean = true): XMPPTCPConnection {
            val config = XMPPTCPConnectionConfiguration.builder()
                .setHost(System.getProperty("host", "localhost"))
                .setPort(port)
                .setXmppDomain(System.getProperty("domain", DOMAIN))
                .setUsernameAndPassword(System.getProperty("user", "alice"), System.getProperty("password", "secret"))
                .setCustomX509TrustManager(standInTrustManager())
                .build()
            return XMPPTCPConnection(config).apply {
                connect()
                if (login) login()
            }
        }
    }
}
