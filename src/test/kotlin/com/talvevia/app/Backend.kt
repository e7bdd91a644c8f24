package com.talvevia.app

import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Api
import com.talvevia.app.data.Prefs
import com.talvevia.stub.KeystoreStandIn
import com.talvevia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The backend stand-in on the port of BuildConfig.API_BASE_URL, where the app looks for it, with
 * the keystore stand-in in place as a device has it. A restart is a fresh seed with no sessions.
 * With [signedInAs], that seeded account's session is saved in Prefs, as after an earlier sign-in,
 * so the app starts signed in.
 */
class Backend(private val signedInAs: String? = null) : ExternalResource() {
    private val port = BuildConfig.API_BASE_URL.substringAfterLast(':').toInt()
    lateinit var server: StubServer.Running

    public override fun before() {
        server = StubServer.start(port)
        KeystoreStandIn.install()
        signedInAs?.let { email ->
            val prefs = Prefs(ApplicationProvider.getApplicationContext())
            prefs.token = runBlocking { Api(prefs).login(email, "secret123").token }
        }
    }

    public override fun after() = server.stop()

    fun restart() {
        after()
        before()
    }
}
