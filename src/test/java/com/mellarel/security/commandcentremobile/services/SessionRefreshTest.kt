package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrolAndLogOn
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.SiteServerSteps.openReaders
import com.mellarel.security.commandcentremobile.SiteServerSteps.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import siteserver.SiteServer

/** Push-token registration and the auth cookie refresh while logged on, on the stand-in site server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class], qualifiers = "w411dp-h1400dp")
@LooperMode(LooperMode.Mode.PAUSED)
class SessionRefreshTest {

    @Before
    fun setUp() = freshServerList()

    @Test
    fun pushTokenIsRegisteredAndTheCookieRefreshedWhenItsIntervalPasses() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        site.addReader("Front Door Reader", "03C9-0001")
        site.refreshIntervalSeconds = 1

        // FCM hands the app a token before anyone logs on: it goes to the site with the logon.
        val fcm = Robolectric.setupService(FirebaseNotificationService::class.java)
        fcm.onNewToken("fcm-token-1")
        val menu = enrolAndLogOn(site, "jo", "Secret123")
        assertEquals(listOf(SiteServer.PushToken("jo", "Android", "fcm-token-1")), site.pushTokens.toList())

        // A new token while logged on goes to the session's notificationToken link.
        fcm.onNewToken("fcm-token-2")
        waitFor("the new push token") { site.pushTokens.size == 2 }
        assertEquals(SiteServer.PushToken("jo", "Android", "fcm-token-2"), site.pushTokens[1])

        // Once the refresh interval has passed, the next request first refreshes the auth cookie
        // by signing the site's challenge with the device key.
        val cookie = ServiceLocator.session.authenticationToken!!.value
        Thread.sleep(2100)
        openReaders(menu)
        assertTrue(site.refreshes >= 1)
        val seen = site.requests.map { "${it.method} ${it.path}" }
        val firstRefresh = seen.indexOf("POST /api/session/refresh")
        assertEquals("POST /api/session/refresh", seen[firstRefresh + 1])
        assertTrue(seen.indexOf("GET /api/readers") > firstRefresh + 1)
        assertNotEquals(cookie, ServiceLocator.session.authenticationToken!!.value)
    }
}
