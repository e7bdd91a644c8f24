package com.talvevia.app

import com.talvevia.stub.KeystoreStandIn
import com.talvevia.stub.StubServer
import org.junit.rules.ExternalResource

/**
 * The backend stand-in on the port of BuildConfig.API_BASE_URL, where the app looks for it, with
 * the keystore stand-in in place as a device has it. A restart is a fresh seed with no sessions.
 */
class Backend : ExternalResource() {
    private val port = BuildConfig.API_BASE_URL.substringAfterLast(':').toInt()
    lateinit var server: StubServer.Running

    public override fun before() {
        server = StubServer.start(port)
        KeystoreStandIn.install()
    }

    public override fun after() = server.stop()

    fun restart() {
        after()
        before()
    }
}
