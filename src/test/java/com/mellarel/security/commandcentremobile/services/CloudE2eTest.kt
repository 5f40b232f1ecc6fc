package com.mellarel.security.commandcentremobile.services

import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrolAndLogOn
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.SiteServerSteps.openReaders
import com.mellarel.security.commandcentremobile.login.CloudRegion
import com.mellarel.security.commandcentremobile.login.ServerConnectionType
import com.mellarel.security.commandcentremobile.login.ServerList
import com.mellarel.security.commandcentremobile.screenText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import siteserver.SiteServer

/** Enrolling a cloud server with a custom URL, and the E2E key exchange and every later request wrapped, on the stand-in site server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class], qualifiers = "w411dp-h1400dp")
@LooperMode(LooperMode.Mode.PAUSED)
class CloudE2eTest {

    @Before
    fun setUp() = freshServerList()

    @Test
    fun cloudServerTalksOnlyThroughE2e() = SiteServer(cloud = true).use { site ->
        site.addOperator("jo", "Secret123")
        site.addReader("Front Door Reader", "03C9-0001")

        // Enrol a cloud server with a custom URL, and log on: keys are exchanged first.
        val menu = enrolAndLogOn(site, "jo", "Secret123")
        val server = ServerList.instance.servers.single()
        assertEquals(ServerConnectionType.CLOUD_CONNECTION, server.connectionType)
        assertEquals(CloudRegion.CUSTOM, server.cloudRegion)
        assertEquals(site.baseUrl, server.logonUrl)
        val device = site.enrolledDevices.single()
        assertArrayEquals(ServiceLocator.sharedLocator.e2eEncryptionService.getClientPublicKey(), device.e2ePublicKey)
        assertTrue(server.siteE2eKey != null)

        // The main menu is built from the session configuration that came through E2E, and the
        // readers search goes through it too.
        assertTrue(screenText(menu.findViewById<RecyclerView>(R.id.mainmenu_toprecyclerview)).contains(menu.getString(R.string.title_readers)))
        openReaders(menu)

        // Only the enrolment and the key exchange went unwrapped.
        val plain = site.requests.filter { !it.wrapped }
        assertEquals(listOf("/api/enrolment", "/api/e2e/keys", "/api/e2e/keys"), plain.map { it.path })
        val wrapped = site.requests.filter { it.wrapped }.map { "${it.method} ${it.path}" }
        assertTrue(wrapped.toString(), wrapped.containsAll(listOf("POST /api/session", "POST /api/session/activate", "GET /api/readers")))
    }
}
