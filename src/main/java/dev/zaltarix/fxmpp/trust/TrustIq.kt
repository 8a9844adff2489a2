package dev.zaltarix.fxmpp.trust

import org.jivesoftware.smack.packet.IQ

/** The trust IQ: a `get` asks for a nonce, a `set` carries the proof as simple child elements. */
class TrustIq(type: IQ.Type) : IQ(ELEMENT, NAMESPACE) {

    private val children = mutableListOf<Pair<String, String>>()

    init {
        setType(type)
    }

    /** Appends `<name>value</name>`; a name may repeat, and call order is kept. */
    fun add(name: String, value: String) {
        children += name to value
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        xml.rightAngleBracket()
        for ((name, value) in children) xml.element(name, value)
        return xml
    }

    companion object {
        const val ELEMENT = "clienttrust"
        const val NAMESPACE = "urn:syria:clienttrust:1"
    }
}
