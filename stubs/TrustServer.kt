// Stand-in XMPP server with the trust service: Apache Vysper does the XMPP part (in-memory users,
// STARTTLS with the stand-in certificate in stubs/server.jks); TrustModule checks attestation proofs.
// Run it with `main` (see README); tests start it in-process with `startTrustServer`.
package dev.zaltarix.fxmpp.trust.stubs

import dev.zaltarix.fxmpp.trust.ClientTrustManager
import dev.zaltarix.fxmpp.trust.TrustIq
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.apache.mina.core.session.IoSession
import org.apache.mina.filter.codec.ProtocolCodecFilter
import org.apache.mina.transport.socket.nio.NioSocketAcceptor
import org.apache.vysper.mina.XmppIoHandlerAdapter
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry
import org.apache.vysper.xmpp.addressing.EntityImpl
import org.apache.vysper.xmpp.authorization.AccountManagement
import org.apache.vysper.xmpp.modules.DefaultModule
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler.extractSenderJID
import org.apache.vysper.xmpp.protocol.HandlerDictionary
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor
import org.apache.vysper.xmpp.server.Endpoint
import org.apache.vysper.xmpp.server.ServerRuntimeContext
import org.apache.vysper.xmpp.server.SessionContext
import org.apache.vysper.xmpp.server.XMPPServer
import org.apache.vysper.xmpp.server.response.ServerErrorResponses
import org.apache.vysper.xmpp.stanza.IQStanza
import org.apache.vysper.xmpp.stanza.IQStanzaType
import org.apache.vysper.xmpp.stanza.Stanza
import org.apache.vysper.xmpp.stanza.StanzaBuilder
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition
import org.apache.vysper.xmpp.stanza.StanzaErrorType
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence

const val DOMAIN = "localhost"
private const val KEYSTORE = "stubs/server.jks"
private const val KEYSTORE_PASSWORD = "trustpw"

/** Starts the server on [port] with [users] (name to password); [trust] adds the trust service. */
fun startTrustServer(port: Int, users: Map<String, String>, trust: Boolean = true): XMPPServer {
    val registry = MemoryStorageProviderRegistry()
    val accounts = registry.retrieve(AccountManagement::class.java) as AccountManagement
    for ((user, password) in users) accounts.addUser(EntityImpl.parse("$user@$DOMAIN"), password)
    return XMPPServer(DOMAIN).apply {
        setStorageProviderRegistry(registry)
        addEndpoint(TcpEndpoint(port))
        setTLSCertificateInfo(File(KEYSTORE), KEYSTORE_PASSWORD)
        start()
        // Vysper queues stanzas to ten threads, so a stream restart could overtake the SASL success
        // before it; one thread keeps each session's stanzas in order.
        val queue = QueuedStanzaProcessor::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (queue.get(serverRuntimeContext.stanzaProcessor) as ThreadPoolExecutor).corePoolSize = 1
        if (trust) addModule(TrustModule())
    }
}

/** Vysper's TCP endpoint, with a handler that also takes mina's inputClosed, which Vysper 0.7 lacks. */
private class TcpEndpoint(private val port: Int) : Endpoint {
    private val acceptor = NioSocketAcceptor()
    private val handler = object : XmppIoHandlerAdapter() {
        override fun inputClosed(session: IoSession) {
            session.closeNow()
        }
    }

    override fun setServerRuntimeContext(context: ServerRuntimeContext) = handler.setServerRuntimeContext(context)
    override fun start() {
        acceptor.filterChain.addLast("xmppCodec", ProtocolCodecFilter(XMPPProtocolCodecFactory()))
        acceptor.handler = handler
        acceptor.isReuseAddress = true
        acceptor.bind(InetSocketAddress(port))
    }
    override fun stop() = acceptor.dispose()
}

/** Trusts the stand-in certificate, for the client side of STARTTLS. */
fun standInTrustManager(): X509TrustManager {
    val store = KeyStore.getInstance("JKS").apply { File(KEYSTORE).inputStream().use { load(it, null) } }
    return TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers[0] as X509TrustManager
}

/** The attestation challenge from [cert]'s Key Attestation extension (KeyDescription field 5). */
fun attestationChallenge(cert: X509Certificate): ByteArray {
    val extension = ASN1OctetString.getInstance(cert.getExtensionValue(ATTESTATION_OID)).octets
    return ASN1OctetString.getInstance((ASN1Primitive.fromByteArray(extension) as ASN1Sequence).getObjectAt(4)).octets
}

/** Arguments: port (default 5222), then users as name:password (default alice:secret). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 5222
    val users = args.drop(1).ifEmpty { listOf("alice:secret") }.associate { it.substringBefore(':') to it.substringAfter(':') }
    startTrustServer(port, users)
    println("trust server on $DOMAIN:$port for ${users.keys}; stop with Ctrl-C")
}

/** The server side of TrustIq: hands out one nonce per session and checks the proof made with it. */
class TrustModule : DefaultModule() {
    private val nonces = ConcurrentHashMap<String, String>()

    override fun getName() = "clienttrust"
    override fun getVersion() = "1"
    override fun addHandlerDictionaries(dictionaries: MutableList<HandlerDictionary>) {
        dictionaries += NamespaceHandlerDictionary(TrustIq.NAMESPACE, Handler())
    }

    private inner class Handler : DefaultIQHandler() {
        override fun verifyNamespace(stanza: Stanza) = verifyInnerNamespace(stanza, TrustIq.NAMESPACE)

        override fun handleGet(stanza: IQStanza, context: ServerRuntimeContext, session: SessionContext): Stanza {
            val jid = extractSenderJID(stanza, session).fullQualifiedName
            val nonce = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
            nonces[jid] = nonce
            return StanzaBuilder.createDirectReply(stanza, false, IQStanzaType.RESULT)
                .startInnerElement(TrustIq.ELEMENT, TrustIq.NAMESPACE)
                .startInnerElement("nonce", TrustIq.NAMESPACE).addText(nonce).endInnerElement()
                .startInnerElement("jid", TrustIq.NAMESPACE).addText(jid).endInnerElement()
                .endInnerElement().build()
        }

        override fun handleSet(stanza: IQStanza, context: ServerRuntimeContext, session: SessionContext): Stanza {
            val jid = extractSenderJID(stanza, session).fullQualifiedName
            return try {
                val proof = stanza.getSingleInnerElementsNamed(TrustIq.ELEMENT, TrustIq.NAMESPACE)
                fun text(name: String) = proof.getSingleInnerElementsNamed(name, TrustIq.NAMESPACE).innerText.text
                val nonce = text("nonce")
                check(nonces.remove(jid) == nonce) { "nonce not issued to $jid or already used" }
                val factory = CertificateFactory.getInstance("X.509")
                val chain = proof.getInnerElementsNamed("cert", TrustIq.NAMESPACE).map {
                    factory.generateCertificate(Base64.getDecoder().decode(it.innerText.text).inputStream()) as X509Certificate
                }
                check(chain.size >= 2) { "chain shorter than two" }
                chain.zipWithNext { cert, issuer -> cert.verify(issuer.publicKey) }
                val leaf = chain[0].publicKey
                check(attestationChallenge(chain[0]).contentEquals(Base64.getDecoder().decode(nonce))) { "challenge" }
                val keyId = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(leaf.encoded))
                check(text("keyid") == keyId) { "keyid" }
                val signature = Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(leaf)
                    update(ClientTrustManager.signingPayload(jid, nonce))
                }
                check(signature.verify(Base64.getDecoder().decode(text("sig")))) { "sig" }
                StanzaBuilder.createDirectReply(stanza, false, IQStanzaType.RESULT).build()
            } catch (e: Exception) {
                ServerErrorResponses.getStanzaError(
                    StanzaErrorCondition.NOT_ACCEPTABLE, stanza, StanzaErrorType.MODIFY, e.toString(), null, null,
                )
            }
        }
    }
}
