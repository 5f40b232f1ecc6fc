package com.mellarel.security.commandcentremobile

import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import okhttp3.Response
import java.net.CookieHandler
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import javax.net.ssl.HttpsURLConnection

/**
 * java.net.URL's http and https handlers as Android's platform gives them: each connection is
 * opened by an OkHttp client that takes, at that moment, HttpsURLConnection's default SSL socket
 * factory and hostname verifier (Android's HttpsHandler does the same, since OkHttp alone ignores
 * HttpsURLConnection.setDefaultSSLSocketFactory), and that knows PATCH. Cookies go through
 * CookieHandler.getDefault() as on Android: it is asked for the request's cookies and handed all
 * of the response's headers (Date and the Set-Cookie strings as sent).
 */
object PlatformUrlHandlers : URLStreamHandlerFactory {
    private val client = OkHttpClient.Builder().cookieJar(RequestCookies).eventListener(ResponseHeadersToCookieHandler).build()

    override fun createURLStreamHandler(protocol: String): URLStreamHandler? {
        if (protocol != "http" && protocol != "https") return null
        return object : URLStreamHandler() {
            override fun openConnection(url: URL): URLConnection = connectionFactory().open(url)
            override fun getDefaultPort(): Int = if (protocol == "http") 80 else 443
        }
    }

    @Suppress("DEPRECATION")
    private fun connectionFactory() = OkUrlFactory(client.newBuilder()
        .sslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory())
        .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
        .build())

    /** Request cookies come from CookieHandler.getDefault(); response cookies reach it with the response's headers. */
    private object RequestCookies : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {}
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            CookieHandler.getDefault()?.let { JavaNetCookieJar(it).loadForRequest(url) } ?: emptyList()
    }

    /** OkHttp's URL connection drops the client's interceptors, but keeps its event listener. */
    private object ResponseHeadersToCookieHandler : EventListener() {
        override fun responseHeadersEnd(call: Call, response: Response) {
            CookieHandler.getDefault()?.put(call.request().url().uri(), response.headers().toMultimap())
        }
    }
}
