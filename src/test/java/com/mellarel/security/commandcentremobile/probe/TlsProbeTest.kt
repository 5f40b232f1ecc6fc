package com.mellarel.security.commandcentremobile.probe

import com.mellarel.security.commandcentremobile.ShadowApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import siteserver.SiteServer
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class TlsProbeTest {
    @Test
    fun probe() = SiteServer().use { site ->
        println("PROBE platform=" + okhttp3.internal.platform.Platform.get())
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) {}
            override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), null) }
        val c = URL(site.baseUrl + "/session").openConnection() as HttpsURLConnection
        println("PROBE conn=" + c.javaClass)
        try {
            c.sslSocketFactory = ctx.socketFactory
            println("PROBE set ok")
            println("PROBE status=" + c.responseCode)
        } catch (t: Throwable) { println("PROBE fail: $t"); t.printStackTrace(System.out) }
    }
}
