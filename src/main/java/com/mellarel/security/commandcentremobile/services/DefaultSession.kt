/*
 * Keeps one authenticated HTTP session with a server, covering logon, requests, auth cookie
 * refresh and logoff. Logon may first run an end-to-end (E2E) key exchange, then posts credentials
 * and may sign and activate a token. JSON requests go through threadRequest, which serialises the
 * body and adds standard headers. Raw data requests go straight to threadDataRequest, which waits
 * on checkAuthState, may wrap the call in an encrypted ASN.1 envelope posted to the single "e2e"
 * endpoint, and runs on a fixed thread pool. The base URL, certificates, SSL context, cookie
 * handler and session configuration are shared state set by the constructor, logon or restore, and
 * the feature queries return null or false until the configuration is attached.
 */
package com.mellarel.security.commandcentremobile.services

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.CannotConnectToServerException
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.HttpResponse
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.OperatorInfo
import com.mellarel.security.commandcentremobile.PopupDialog
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.Settings
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.decodeBase64
import com.mellarel.security.commandcentremobile.common.encodeBase64
import com.mellarel.security.commandcentremobile.common.pathAndQuery
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.items.Division
import com.mellarel.security.commandcentremobile.login.Server
import com.mellarel.security.commandcentremobile.login.ServerConnectionType
import com.mellarel.security.commandcentremobile.login.ServerList
import com.mellarel.security.libasn.AsnObject
import com.mellarel.security.libasn.AsnTag

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.Principal
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subscriptions.Subscriptions

/**
 * Created either bare, with only a Context, or for a known server with its database and a saved
 * auth cookie, which resumes a session without logging on again. Most request helpers need a base
 * URL, so the bare form must go through logon before they work.
 */
class DefaultSession : Session {

    /**
     * Keys of the JSON object built by wrapNotificationTokenDeviceData; NOTIFICATION_TOKEN is also
     * the key of the payload that updateNotificationToken posts.
     */
    object NotificationFields {
        const val PLATFORM = "platform"
        const val PLATFORM_VERSION = "platformVersion"
        const val APPLICATION_VERSION = "applicationVersion"
        const val NOTIFICATION_TOKEN = "notificationToken"
    }

    /**
     * One cookie parsed from a Set-Cookie header. raw keeps the whole header text so it can be
     * copied into E2E envelopes, and timeReceived comes from the response Date header, if any.
     */
    class BasicCookie(
            val raw: String,
            val timeReceived: Date?,
            val name: String,
            val value: String?,
            val maxAge: Int? = null) {

        /**
         * True only when both the receive time and a max-age are known and more than
         * refreshIntervalSeconds have passed since receipt. The max-age value itself is never
         * compared, only its presence; with an interval of 300 the cookie becomes due 300 000 ms
         * after timeReceived.
         */
        fun shouldRefresh(refreshIntervalSeconds: Int): Boolean {
            return timeReceived !== null
                    && maxAge !== null
                    && Date().time > timeReceived.time + (refreshIntervalSeconds * 1000)
        }

        companion object {
            /**
             * The first ';'-separated field must contain at least one '=' or the result is null.
             * Element 0 of splitting on '=' becomes the name and element 1 the value.
             */
            fun parse(cookieStr: String, timeReceived: Date?): BasicCookie? {
                val cookieFields = cookieStr.split(";").toTypedArray()
                if (cookieFields.isEmpty()) {
                    return null
                }
                val keyValueMapping = cookieFields[0].split("=").toTypedArray()
                if (keyValueMapping.size < 2) {
                    return null
                }
                var maxAge: Int? = null
                // Scans the remaining attributes; the name is trimmed and matched
                // case-insensitively, so "Max-Age" counts, and if it appears twice the last one
                // wins.
                for (field in cookieFields.drop(1)) {
                    val cookieProp = field.split("=").toTypedArray()
                    if (cookieProp.isEmpty()) {
                        continue
                    }
                    // only the max-age attribute is used; other attributes are ignored
                    if (cookieProp[0].trim().equals("max-age", ignoreCase = true)) {
                        // The text after '=' goes to parseInt untrimmed, so a value that is not a
                        // plain integer makes parseInt throw, and the exception leaves parse and
                        // the put call that invoked it.
                        maxAge = if (cookieProp.size > 1) {
                            Integer.parseInt(cookieProp[1])
                        } else {
                            null // no value associated with key
                        }
                    }
                }
                // Example: "auth=abc; Max-Age=600" gives name "auth", value "abc", maxAge 600, and
                // raw is the whole input string.
                return BasicCookie(cookieStr, timeReceived, keyValueMapping[0], keyValueMapping[1], maxAge)
            }
        }
    }

    /**
     * Cookie store for one session. threadDataRequest installs it as the process-wide default
     * before each connection, so HttpURLConnection calls put with every response's headers and get
     * when building the next request; e2eDecrypt also calls put with headers taken out of
     * decrypted replies.
     */
    private class BasicCookieHandler : CookieHandler() {
        companion object {
            /**
             * Parses the HTTP Date header in RFC 1123 form, in UTC, with US-locale day and month
             * names, so the device language cannot break parsing.
             */
            private val RFC1123_DATE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
                    .withZoneUTC().withLocale(Locale.US)

        }

        /**
         * Keyed by cookie name, case-insensitively, so a later Set-Cookie with the same name in
         * any case replaces the stored one. The key "auth" is where the session's authentication
         * cookie is looked up.
         */
        val cookies = TreeMap<String, BasicCookie?>(String.CASE_INSENSITIVE_ORDER)

        /**
         * Cleared in E2E mode: cookies then travel inside the encrypted envelope, and the outer
         * POST to the e2e endpoint must carry no Cookie header.
         */
        var includeInRequests = true

        @Throws(IOException::class)
        override fun get(uri: URI, requestHeaders: Map<String, List<String>>): Map<String, List<String>> {
            // No stored cookies, or suppressed cookies, give an empty map, so the connection sends
            // no Cookie header.
            if (cookies.isEmpty() || !includeInRequests) {
                return mapOf()
            }
            val sb = StringBuilder()
            // Joins every stored cookie as name=value with a "; " after each one; cookies "auth"
            // and "lang" give "auth=x; lang=en; " with the trailing separator.
            cookies.forEach {
                sb.append(it.key + '=' + it.value?.value + "; ")
            }
            return Collections.singletonMap(
                    "Cookie", listOf(sb.toString()))
        }

        @Throws(IOException::class)
        override fun put(uri: URI, responseHeaders: Map<String, List<String>>) {
            // If several header keys match "Set-Cookie" when case is ignored, only the list of the
            // last one is used. Without a Date header, date stays null and the cookies stored from
            // this response are never due for refresh.
            var cookieValues: List<String>? = null
            var date: Date? = null
            for ((key, value) in responseHeaders) {
                if (key.equals("Set-Cookie", ignoreCase = true)) {
                    cookieValues = value
                }
                if (key.equals("Date", ignoreCase = true)) {
                    date = DateTime.parse(value.firstOrNull(), RFC1123_DATE_TIME_FORMATTER).toDate()
                }
            }
            // Responses without Set-Cookie leave the store unchanged.
            cookieValues ?: return
            for (cookieValue in cookieValues) {
                val cookie = BasicCookie.parse(cookieValue, date)
                if (cookie != null) {
                    // Overwrites any same-named cookie; this is how a refreshed "auth" cookie
                    // arrives before requestAuthTokenRefresh copies it into authenticationToken.
                    cookies[cookie.name] = cookie
                }
            }
        }
    }

    /**
     * The session's "auth" cookie. It is set by the resuming constructor, after a configuration is
     * attached, and after a successful refresh. checkAuthState compares it by identity to tell
     * whether a refresh replaced it.
     */
    override var authenticationToken: BasicCookie? = null
        private set

    /**
     * Created on first use and kept for the life of the session.
     */
    private val mTagboardService by lazy { TagboardService(this) }

    override val configuration: JSONObject?
        get() = mConfiguration

    override val config: SessionConfiguration?
        get() = mSessionConfig

    override val isUnlockableWithBiometrics: Boolean
        get() = unlockMethodBiometrics

    /**
     * Set from "unlockMethods.biometric" when a configuration is attached, or directly through
     * setUnlockAllowsBiometric; whichever runs last wins.
     */
    private var unlockMethodBiometrics: Boolean = false

    override var linkUnlockWithPassword: Link? = null

    override var linkUnlockWithUsercode: Link? = null

    override var operator: OperatorInfo? = null

    /**
     * Stays 0 until a configuration is attached, which sets the server's "lockTime" or -1 when the
     * key is absent.
     */
    override var lockTime = 0

    /**
     * Built on first access from the subscription, request queue and database services, so it
     * throws FatalError until a database exists. The getters are synchronized on this session, and
     * the nested synchronized calls re-enter the same lock.
     */
    override val alarmsService: AlarmsService
        @Synchronized get() {
        return mAlarmsService ?: AlarmsService(this, subscriptionService, requestQueueService, databaseService).also {
            mAlarmsService = it
        }
    }

    override val subscriptionService: ServerSubscription
        @Synchronized get() {
        return mSubscription
                ?: ServerSubscription(this).also { mSubscription = it }
    }

    /**
     * Only the resuming constructor and logon set mDatabase, so every service that needs it fails
     * before one of those has run.
     */
    override val databaseService: Database
        @Synchronized get() {
        return mDatabase
                ?: throw FatalError("It is an error to call getDatabaseService before logging on to a server")
    }

    override val searchService: SearchService
        @Synchronized get() {
        return mSearchService
                ?: SearchService(this).also { mSearchService = it }
    }

    override val monitoredItemsService: MonitoredItemsService
        @Synchronized get() {
        // Receives a factory rather than the shared subscriptionService, so each
        // ServerSubscription it asks for is a new instance.
        return mMonitoredItemsService
                ?: MonitoredItemsService { ServerSubscription(this) }.also { mMonitoredItemsService = it }
    }

    override val requestQueueService: RequestQueue
        @Synchronized get() {
        // Depends on databaseService and therefore has the same precondition.
        return mRequestQueue
                ?: DefaultRequestQueue(this, databaseService).also { mRequestQueue = it }
    }

    /**
     * Needs the operator that attachSessionConfiguration sets. The instance is cached after the
     * first call, so a later change of operator does not reach it.
     */
    override val settingsService: Settings
        @Synchronized get() {
        return mSettings
                ?: run {
                    if (operator == null) {
                        throw FatalError("Cannot get settings service without having an operator")
                    }
                    val settings = Settings(databaseService, operator!!.link)
                    mSettings = settings
                    settings
                }
    }

    override val tagboardService: TagboardService
        @Synchronized get() {
        return mTagboardService
    }

    /**
     * A new CardReaderService on every call; this one is not cached.
     */
    override fun createCardReaderService(activity: Activity): CardReaderService {
        return CardReaderService(ServiceLocator.sharedLocator.activityLifecycleService, this, activity)
    }

    /**
     * Used for string resources, local broadcasts and creating the per-server database.
     */
    internal val mContext: Context

    private var mConfiguration: JSONObject? = null
    private var mSessionConfig: SessionConfiguration? = null

    /**
     * Cleared on logoff together with the configuration.
     */
    private val mDataStore: DataStoreService = DataStoreService.getInstance()
    /**
     * Carries one logoff outcome string to observers and is then completed, so only the first
     * outcome per session is delivered and later onNext calls are ignored. Being a PublishSubject,
     * it gives late subscribers nothing already emitted.
     */
    private val mDidLogOff: PublishSubject<String> = PublishSubject.create()

    private var mAlarmsService: AlarmsService? = null
    private var mSubscription: ServerSubscription? = null
    private var mDatabase: Database? = null
    private var mSearchService: SearchService? = null
    private var mMonitoredItemsService: MonitoredItemsService? = null
    private var mRequestQueue: RequestQueue? = null
    private var mSettings: Settings? = null
    /**
     * Link to POST to when the auth cookie is due; set only from the "refresh" object of the
     * session configuration.
     */
    override var refreshTokenLink: Link? = null
    private val mE2eService = ServiceLocator.sharedLocator.e2eEncryptionService
    /**
     * Checked by threadDataRequest when each request runs. logon clears it and sets it again once
     * the E2E keys are verified or exchanged.
     */
    private var mUseE2e: Boolean = false
    /**
     * The server's E2E public key that e2eEncrypt encrypts each request envelope with.
     */
    private var mSiteE2eKey: ByteArray? = null

    /**
     * One handler per session, but every request installs it as the global default, so the session
     * that sent the latest request owns cookie handling for all HttpURLConnections in the process.
     */
    private val mCookieManager = BasicCookieHandler()

    /**
     * The seconds after which the auth cookie is refreshed.
     * It is set from the refresh interval in the session configuration.
     */
    private var mRefreshIntervalSeconds = 0
    /**
     * True while a refresh request is in flight, and other requests wait for it to return to
     * false. A BehaviorSubject is used so checkAuthState can read the current value synchronously.
     */
    private val mRefreshingAuthTokenSubject = BehaviorSubject.create<Boolean>(false)

    /**
     * At most eight requests run at once, and further ones queue on the executor.
     */
    private val mThreadPoolExecutor: ExecutorService = Executors.newFixedThreadPool(8)
    /**
     * Shared 1x1 placeholder put in the thumbnail map for cardholders whose thumbnail is missing.
     */
    private val mEmptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)

    /**
     * Leaves mBaseUrl null, so calling urlForRelativePath before logon fails.
     */
    constructor(context: Context) {
        mContext = context
    }

    @Throws(MalformedURLException::class)
    constructor(context: Context, server: Server, database: Database, authCookie: BasicCookie?) : this(context) {
        mBaseUrl = URL(server.logonUrl)

        // The demo site skips client certificates, so its connections get no per-server SSL
        // context and use the default socket factory set in the companion object.
        if (server.keyStoreAlias != DemoSiteHost.keyStoreAlias) {
            loadCertificates(server)
            setupSSLContext()
        }

        if (server.connectionType == ServerConnectionType.CLOUD_CONNECTION) {
            mUseE2e = true
            mSiteE2eKey = server.siteE2eKey
            LOG.info("E2E session resumed")
        }

        mDatabase = database

        // The saved cookie is stored under the key "auth" whatever its own name is, so
        // checkAuthState and attachSessionConfiguration find it.
        if (authCookie != null) {
            this.authenticationToken = authCookie
            mCookieManager.cookies["auth"] = authCookie
        }
    }

    /**
     * Must run before setupSSLContext, which throws FatalError if the client certificate, private
     * key or server certificate is still null.
     */
    private fun loadCertificates(server: Server) {
        mPrivateKey = server.clientPrivateKey
        mClientCertificate = server.clientCertificate
        mServerCertificate = server.serverCertificate
        mClientPublicKey = server.clientPublicKey
    }

    private var mBaseUrl: URL? = null
    private var mClientCertificate: X509Certificate? = null
    private var mPrivateKey: PrivateKey? = null
    private var mServerCertificate: X509Certificate? = null
    private var mClientPublicKey: ByteArray? = null
    /**
     * Stays null for the demo site, or when the context could not be built; connections then keep
     * the default socket factory.
     */
    private var mSslContext: SSLContext? = null

    /**
     * URL parsing and certificate setup run at once when called, but every network step runs on
     * subscription. The returned observable emits the final 201 logon response after the session
     * configuration has been attached, or an error at the first failing step.
     */
    override fun logon(server: Server, username: String, password: String, newPassword: String?): Observable<JsonHttpResponse> {
        // A malformed logon URL is returned as an error observable instead of being thrown.
        val url = try {
            URL(server.logonUrl)
        } catch (e: MalformedURLException) {
            return Observable.error(e)
        }

        mBaseUrl = url

        LOG.info(String.format("PreLogon: setting baseUrl=%s", mBaseUrl))

        if (server.keyStoreAlias != DemoSiteHost.keyStoreAlias) {
            loadCertificates(server)
            setupSSLContext()
        }

        // On-premise servers skip the key exchange, so this single null item lets the logon
        // flatMap below run straight away.
        var preLogonDeferred = Observable.just(null)
        // Clearing the flag before the exchange makes the e2e/keys requests go out unencrypted,
        // because threadDataRequest reads mUseE2e when each request runs.
        mUseE2e = false // Reset each time we log on

        // Work out whether we're talking to a cloud server or an on premise server
        // Perform the E2E public key exchange if the server requires it

        if (server.connectionType == ServerConnectionType.CLOUD_CONNECTION) {
            // Asks the server for the hashes of the keys it holds. Any status other than 200 fails
            // the logon through ExpectHttpStatusCode.
            preLogonDeferred = request(
                    urlForRelativePath("e2e/keys"),
                    "GET",
                    null)
                    .lift(ExpectHttpStatusCode(HttpURLConnection.HTTP_OK))
                    .flatMap { keysResponse ->
                        val responseObject = keysResponse.jsonObject
                                ?: throw FatalError("Server did not respond to E2E key request")

                        // getString throws if "siteKeyHash" is missing. "clientKeyHash" is
                        // optional and becomes "" when absent, which never equals a Base64 SHA-256
                        // hash, so that case forces an exchange.
                        val siteKeyHash = responseObject.getString("siteKeyHash")
                        val clientKeyHash = responseObject.optString("clientKeyHash")
                        val clientPublicKey = mE2eService.getClientPublicKey()

                        // Have we made an E2E key exchange with the server we're about to log on to?
                        // Compare existing keys with the key hashes sent over from the server.

                        val siteKeyMatches = if (server.siteE2eKey == null) false else siteKeyHash == encodeBase64(Util.sha256Hash(server.siteE2eKey!!))
                        val clientKeyMatches = clientKeyHash == encodeBase64(Util.sha256Hash(clientPublicKey))

                        // Both hashes must equal the Base64 SHA-256 of the stored site key and of
                        // this device's E2E public key; only then are the stored keys reused
                        // without a new exchange.
                        if (siteKeyMatches && clientKeyMatches) {
                            mSiteE2eKey = server.siteE2eKey
                            mUseE2e = true
                            LOG.info("E2E prelogon: existing E2E public keys verified successfully, E2E is active")
                            return@flatMap Observable.just(null)
                        }

                        // We haven't exchanged E2E keys with this server before, or we have different keys to what the server has. We have to request an exchange.

                        val url = urlForRelativePath("e2e/keys")

                        // Signs this device's E2E public key with the client-certificate private
                        // key using SHA256withRSA. Any failure creating, initialising or running
                        // the signer becomes a FatalError.
                        var signature: ByteArray
                        try {
                            val signer = Signature.getInstance("SHA256withRSA")
                            signer.initSign(mPrivateKey)
                            signer.update(clientPublicKey)
                            signature = signer.sign()
                        } catch (e: Exception) {
                            throw FatalError("Can't create or init Signature object", e)
                        }

                        // The label sent with the signature names the JCA algorithm together with
                        // its padding scheme.
                        val params = JSONObject()
                        params.put("e2ePublicKey", encodeBase64(clientPublicKey))
                        params.put("signature", encodeBase64(signature))
                        params.put("signatureAlgorithm", "SHA256withRSA-PKCS1v15")

                        // Posted unencrypted to the same e2e/keys endpoint, since mUseE2e is still
                        // false at this point.
                        return@flatMap request(url, "POST", params)
                                .flatMap { exchangeResponse ->
                                    if (exchangeResponse.StatusCode != 200 || exchangeResponse.jsonObject == null || !exchangeResponse.jsonObject.has("siteKey") ||
                                            !exchangeResponse.jsonObject.has("signature") || !exchangeResponse.jsonObject.has("signatureAlgorithm")) {
                                        // Any status but 200, or a reply missing one of the three
                                        // fields, ends the logon with an error.
                                        throw Exception("Failed to exchange E2E keys with the server (${exchangeResponse.StatusCode})")
                                    }

                                    // Check the validity of the site key received from the server using its log on certificate
                                    val serverLogonCertificate = mServerCertificate
                                            ?: throw FatalError("server certificate missing during E2E key exchange")

                                    // Check the signature of the key
                                    val receivedSignature: ByteArray = decodeBase64(exchangeResponse.jsonObject.getString("signature"))
                                    val receivedSignatureAlgorithm: String = exchangeResponse.jsonObject.getString("signatureAlgorithm")
                                    // The signature and the site key both arrive Base64-encoded
                                    // and are decoded before verification.
                                    val receivedSiteKey = decodeBase64(exchangeResponse.jsonObject.getString("siteKey"))

                                    // Maps the server's label to a JCA algorithm name; any other
                                    // label fails with FatalError.
                                    val algorithmForSignatureObject = when (receivedSignatureAlgorithm) {
                                        "SHA256withRSA-PKCS1v15" -> "SHA256withRSA"
                                        "SHA256withECDSA-DER" -> "SHA256withECDSA"
                                        else -> throw FatalError("Unhandled signature algorithm received from the server")
                                    }

                                    // The site key is accepted only if its signature verifies
                                    // against the public key of the server certificate stored for
                                    // this server.
                                    val signer = Signature.getInstance(algorithmForSignatureObject)
                                    signer.initVerify(serverLogonCertificate.publicKey)
                                    signer.update(receivedSiteKey)

                                    if (!signer.verify(receivedSignature))
                                        throw Exception("Server response validation failed")

                                    // Site key unknown or changed? Then save the server's public key in the server list. We'll need it to make all subsequent requests.
                                    if (!siteKeyMatches) {
                                        // A new or changed site key replaces the one in memory and
                                        // is persisted.
                                        mSiteE2eKey = receivedSiteKey

                                        // Store the new site key on the selected server
                                        val sl = ServerList.instance
                                        // Writes to ServerList's selectedServer rather than the
                                        // server argument, and throws if no server is selected.
                                        sl.selectedServer!!.siteE2eKey = mSiteE2eKey
                                        sl.save()

                                        LOG.info("E2E prelogon: server E2E public key updated")
                                    }

                                    // Everything is good to go! We can now establish an E2E communication channel with the server.

                                    mUseE2e = true
                                    LOG.info("E2E prelogon: E2E public key exchange with server was successful, E2E is active")

                                    // mUseE2e is now true, so every later request in this session,
                                    // starting with the session POST below, is wrapped and
                                    // encrypted by threadDataRequest.
                                    return@flatMap Observable.just(null)
                                }
                    }
        }

        // After the pre-logon stage, a database for this server id is created, then the
        // credentials are posted to "session". The reply decides whether the logon is already
        // complete or needs the signed-token activation.
        return preLogonDeferred
                .flatMap {
                    // 0. Create the database for this server
                    mDatabase = DefaultDatabase(mContext, server.id)

                    // 1. Perform log on
                    val logonParameters = JSONObject()
                    // Sends the device time zone id and current locale along with the credentials;
                    // newPassword is included only when a password change is being made.
                    try {
                        logonParameters.put("username", username)
                        logonParameters.put("password", password)
                        logonParameters.put("timeZone", TimeZone.getDefault().id)
                        logonParameters.put("locale", Util.getCurrentLocale(mContext))

                        if (newPassword != null) {
                            logonParameters.put("newPassword", newPassword)
                        }

                        // A push token, when available, is sent wrapped by
                        // wrapNotificationTokenDeviceData rather than as the raw token.
                        val instanceId = ServiceLocator.sharedLocator.pushNotificationService.firebaseToken
                        if (instanceId != null) {
                            val base64NotisFirebase = wrapNotificationTokenDeviceData(instanceId)
                            LOG.info("PreLogon: Have Firebase token, encoding as {}", base64NotisFirebase)
                            logonParameters.put("notificationToken", base64NotisFirebase)
                        }
                        // Fixed application identifier sent with every logon.
                        logonParameters.put("applicationId", "com.mellarel.security.commandcentremobile")

                        // When this device has a client key, it also sends the Base64 SHA-256 of
                        // its public key. Having a private key without a public key is a
                        // FatalError.
                        if (mPrivateKey != null) {
                            if (mClientPublicKey == null) {
                                throw FatalError("Cannot find public key to use for this server!")
                            }

                            val digest = Util.sha256Hash(mClientPublicKey!!)
                            logonParameters.put("publicKeyHash", encodeBase64(digest))
                        }
                    } catch (e: JSONException) {
                        LOG.error(e.message, e)
                        throw FatalError("Unexpected error constructing logonParameters JSON object", e)
                    }

                    val url1 = urlForRelativePath("session")

                    // REQUEST_SENSITIVE keeps the credentials and the response length out of the
                    // debug log.
                    request(url1, "POST", logonParameters, Session.REQUEST_SENSITIVE).flatMap { response ->
                        when (response.StatusCode) {
                            HttpURLConnection.HTTP_CREATED -> {
                                // we logged on with a client certificate, we're done
                                LOG.info("successfully logged on (DeviceAuth: ClientCertificate)")
                                return@flatMap Observable.just(response)
                            }
                            HttpURLConnection.HTTP_OK -> {
                                // signed token logon: the token has to be signed and activated
                                LOG.info("logon stage 1 success; proceeding to activate (DeviceAuth: SignedToken)")
                                return@flatMap signAndActivateSessionFromResponse(response)
                            }
                            else -> {
                                // passed on to ExpectHttpStatusCode below, which fails it and parses the error
                                LOG.warn("Unexpected logon result {}", response.getStatusCode())
                                return@flatMap Observable.just(response)
                            }
                        }
                    }
                            .lift(ExpectHttpStatusCode(HttpURLConnection.HTTP_CREATED))
                            .doOnNext {
                                // Only a 201 gets this far, whether from the certificate path or
                                // from the activation step. The configuration is attached before
                                // the response is emitted, so subscribers always see a configured
                                // session.
                                val config = it.jsonObject
                                        ?: throw FatalError("server did not return valid session configuration from logon")

                                attachSessionConfiguration(config)
                            }
                }
    }

    /***
     * Used during preverify mode
     * If we have a client certificate, we perform the next preverify stage, which is to sign and present a unique token.
     * @param response
     */
    private fun signAndActivateSessionFromResponse(response: JsonHttpResponse): Observable<JsonHttpResponse> {
        // Throwing here inside logon's flatMap turns into an error on the logon observable.
        if (mPrivateKey == null) {
            throw FatalError("signAndActivateSessionFromResponse called when mPrivateKey was null")
        }

        val jsonObject = response.jsonObject
                ?: return Observable.error(IllegalArgumentException("response doesn't have JSON content"))

        // The first-stage reply must hold an "activate" link object and a "token" string; without
        // them the logon fails with IllegalArgumentException.
        val activateObject = jsonObject.optJSONObject("activate")
        val token = Util.optStringNullable(jsonObject, "token")
        if (activateObject == null || token == null) {
            return Observable.error(IllegalArgumentException("response doesn't have 'activate' or 'token'"))
        }

        val link = Link(activateObject)
        // The signature covers the decoded token bytes, while the token is sent back in its
        // original Base64 form alongside it.
        val decodedTokenBytes = decodeBase64(token)

        val signer: Signature
        try {
            signer = Signature.getInstance("SHA256withRSA")
            signer.initSign(mPrivateKey)
        } catch (e: NoSuchAlgorithmException) {
            throw FatalError("Can't create or Init Signature object", e)
        } catch (e: InvalidKeyException) {
            throw FatalError("Can't create or Init Signature object", e)
        }

        val signed: ByteArray
        try {
            signer.update(decodedTokenBytes)
            signed = signer.sign()
        } catch (e: SignatureException) {
            return Observable.error(IllegalArgumentException("Can't sign token", e))
        }

        val data = JSONObject()
        try {
            data.put("token", token)
            data.put("signature", encodeBase64(signed))
        } catch (e: JSONException) {
            throw FatalError("Can't create JSON object", e)
        }

        val url = link.url
        // The activation result is passed on unchanged; logon's ExpectHttpStatusCode is what
        // requires it to be 201.
        return request(url, "POST", data, Session.REQUEST_SENSITIVE)
                .doOnNext{ r ->
                    if (r.StatusCode == 201) {
                        LOG.info("logon stage 2 (activate) success; (DeviceAuth: SignedToken)")
                    } else {
                        LOG.warn("Unexpected logon activate result {}", r.statusCode)
                    }
                }
    }

    /***
     * Logs off.
     * Uses this session's database and request queue.
     */

    override fun logoff(context: Context, userInvoked: Boolean, runnable: Runnable?) {
        // databaseService and requestQueueService throw FatalError when no database exists, so
        // this overload needs a server to have been chosen.
        logoff(context, userInvoked, databaseService, requestQueueService, runnable)
    }

    /***
     * Logs off.
     * Method to be executed with context sensitive database and request queue
     */
    override fun logoff(context: Context, userInvoked: Boolean, db: Database, rq: RequestQueue, runnable: Runnable?) {
        // The pending-actions prompt appears only when the user started the logoff and the queue
        // is not empty.
        val warnAboutPending = rq.queueCount != 0 && userInvoked
        // Runs in order: confirm, clear the queue, configuration and data store, run the callback,
        // then DELETE the session. A cancel from the prompt ends in the error handler below, so
        // nothing is cleared.
        requestLogoffDecision(context, warnAboutPending).flatMap {
            rq.clearQueue()
            mConfiguration = null
            mSessionConfig = null
            mDataStore.clear()
            runnable?.run()

            // Local Session rows are deleted only when the DELETE yields a response; if it fails,
            // the error is logged and the rows stay.
            logOffWithUserInvoked(userInvoked)
        }.subscribe({
                        db.executeUpdate("delete from Session")
                    }
        ) { throwable -> LOG.error("Error logging off server: " + Log.getStackTraceString(throwable)) }
    }

    /**
     * Runs on the subscribing thread. It emits a single null when logoff goes ahead, straight away
     * or after the positive button, and an error when the negative button is pressed.
     */
    private fun requestLogoffDecision(context: Context, didWarnAboutPending: Boolean): Observable<Any?> {
        return Observable.unsafeCreate { subscriber ->
            if (didWarnAboutPending) {
                val popup = PopupDialog(context, R.style.AppTheme_Light_Dialog)
                popup.setMessage(context.getString(R.string.logoff_pending_actions_message))
                popup.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel)) { _, _ -> subscriber.onError(RuntimeException("User cancelled log off")) }
                popup.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.logoff)) { _, _ -> subscriber.onNext(null) }
                popup.show()
            } else {
                subscriber.onNext(null)
            }
        }
    }

    /**
     * Responses are delivered on the main thread. A response broadcasts the logged-off
     * notification and emits "success" or "successAuto"; an error emits "fail". In either case
     * mDidLogOff is then completed.
     */
    override fun logOffWithUserInvoked(userInvoked: Boolean): Observable<JsonHttpResponse> {
        val url = urlForRelativePath("session")
        // The logoff handler is disabled here, so a 401 from DELETE does not also emit
        // "disconnect".
        return threadRequest(url, "DELETE", null, null, Session.REQUEST_DEFAULT, Session.DEFAULT_CONNECT_TIMEOUT_MS, Session.DEFAULT_READ_TIMEOUT_MS, false)
                .observeOn(AndroidMainThreadScheduler.instance())
                .doOnNext {
                    LocalBroadcastManager.getInstance(mContext)
                            .sendBroadcast(Intent(Session.SESSION_OPERATOR_LOGGED_OFF_NOTIFICATION))

                    mDidLogOff.onNext(if (userInvoked) LOG_OFF_RESULT_SUCCESS else LOG_OFF_RESULT_SUCCESS_AUTO)
                    mDidLogOff.onCompleted()
                }
                .doOnError { mDidLogOff.onNext(LOG_OFF_RESULT_FAIL) }
                .doOnError { mDidLogOff.onCompleted() }
    }

    @Throws(FatalError::class)
    private fun urlForRelativePath(relativePath: String): URL {
        // Appends the relative path to the base URL's path and resolves it against the base. A
        // base path "/api" gives "/api/session"; a base path "/api/" gives "/api//session".
        Util.ParameterAssert(mBaseUrl)
        try {
            val path = mBaseUrl!!.path + "/" + relativePath
            return URL(mBaseUrl, path)
        } catch (e: MalformedURLException) {
            LOG.error("urlForRelativePath error", e)
            throw FatalError(e.message!!, e)
        }

    }

    /**
     * Looks up configuration.features[feature][subfeature] and reads it as a Link. A missing
     * object is logged and gives null, as does calling before a configuration is attached.
     */
    override fun urlForFeature(feature: String, subfeature: String): URL? {
        if (mConfiguration == null) {
            LOG.error("urlForFeature called before sessionConfiguration available. Must log on first")
            return null
        }

        var url: URL? = null
        try {
            val featureObject = mConfiguration!!.getJSONObject("features").getJSONObject(feature)
            val service = featureObject.getJSONObject(subfeature)
            url = Link(service).url
        } catch (jsonException: JSONException) {
            LOG.error("Cannot find URL for feature {}", subfeature)
        }

        return url
    }

    /**
     * Returns the first key of features.codeScanner.facilityCodes parsed as a decimal Int, so
     * {"123": …} gives 123. A missing object gives null, and a key that is not a number throws
     * NumberFormatException.
     */
    override fun codeScanFacilityCode(): Int? {
        if (mConfiguration == null) {
            LOG.error("isBarcodeScanningFeatureAvailable was called before session config was available")
            return null
        }
        val codeScanner = mConfiguration!!.optJSONObject("features")?.optJSONObject("codeScanner")
                ?: return null
        val facilityCodes = codeScanner.optJSONObject("facilityCodes") ?: return null
        val keys = facilityCodes.keys()
        return if (keys.hasNext()) keys.next().toInt(10) else null
    }

    /**
     * False without a configuration or without codeScanner; if codeScanner exists but lacks
     * "qrAccessTokens", the result is true.
     */
    override val isQrCodeAccessTokenScanningEnabled: Boolean
        get() {
        if (mConfiguration == null) {
            LOG.error("isQrCodeAccessTokenScanningEnabled was called before session config was available")
            return false
        }
        val codeScanner = mConfiguration!!.optJSONObject("features")?.optJSONObject("codeScanner")
                ?: return false
        return codeScanner.optBoolean("qrAccessTokens", true)
    }

    /**
     * The public overload always enables the 401 logoff handler.
     */
    override fun threadDataRequest(
            url: URL,
            httpMethod: String,
            body: ByteArray?,
            additionalHttpHeaders: Map<String, String>?,
            connectTimeout: Int,
            readTimeout: Int
    ): Observable<HttpResponse> {
        return threadDataRequest(url, httpMethod, body, additionalHttpHeaders, connectTimeout, readTimeout, true)
    }

    /**
     * Emits one HttpResponse and completes, or fails. 404 becomes a FileNotFoundException, and
     * connection failures become CannotConnectToServerException.
     */
    private fun threadDataRequest(
            url: URL,
            httpMethod: String,
            bodyBytesParam: ByteArray?,
            additionalHttpHeaders: Map<String, String>?,
            connectTimeout: Int,
            readTimeout: Int,
            enableLogoffHandler: Boolean
    ): Observable<HttpResponse> {

        // Before trying the request, we need to check if the cookie needs to be refreshed.
        // If it does, then we'll do a refresh request first and once it's back we'll then request the original request, otherwise, we'll just request the request.

        return checkAuthState(url)
                .concatWith(Observable.unsafeCreate<HttpResponse> { subscriber ->

                    var requestMethod = httpMethod
                    // checkAuthState only completes or fails, and concatWith subscribes to the
                    // request below only after it completes, so a failed refresh fails this
                    // request without sending it. Copies of the arguments are made so E2E can
                    // redirect the request while url keeps the original address.
                    var requestUrl = url
                    var bodyBytes = bodyBytesParam

                    // In E2E mode the original URL, method, headers, body and cookies are packed
                    // into one encrypted body and always posted to the "e2e" endpoint.
                    if (mUseE2e) {
                        // For E2E the original request is encrypted and sent to a single endpoint
                        requestUrl = urlForRelativePath("e2e")
                        // The raw Set-Cookie text of each stored cookie is collected, attributes
                        // included, not just the name=value pair.
                        val cookies = ArrayList<String>()
                        for (cookieEntry in mCookieManager.cookies) {
                            val cookie = cookieEntry.value ?: continue
                            cookies.add(cookie.raw)
                        }
                        bodyBytes = e2eEncrypt(
                                url,
                                httpMethod,
                                bodyBytes,
                                additionalHttpHeaders,
                                cookies)
                        requestMethod = "POST"
                    }

                    // Open the connection
                    var connection: HttpURLConnection? = null

                    try {
                        // Both settings take effect for the whole process. In E2E mode the handler
                        // still receives the outer response headers, but it adds no Cookie header
                        // to the outer request.
                        CookieHandler.setDefault(mCookieManager)
                        mCookieManager.includeInRequests = !mUseE2e
                        connection = requestUrl.openConnection() as HttpURLConnection

                        connection.connectTimeout = connectTimeout
                        connection.readTimeout = readTimeout
                        // Every request opens a new connection and closes it afterwards; the
                        // system properties apply to the whole process.
                        connection.setRequestProperty("connection", "close")
                        System.setProperty("http.keepAlive", "false")
                        System.setProperty("http.maxConnections", "50")

                        // Only HTTPS connections, and only when this session has an SSL context,
                        // get the per-server client identity and server check.
                        val sslContext = mSslContext
                        if (connection is HttpsURLConnection && sslContext != null) {
                            connection.sslSocketFactory = sslContext.socketFactory
                        }

                        connection.requestMethod = requestMethod

                        // Caller headers are also set on the outer connection in E2E mode, and
                        // setRequestProperty replaces any earlier value with the same name.
                        if (additionalHttpHeaders != null) {
                            for ((key, value) in additionalHttpHeaders) {
                                connection.setRequestProperty(key, value)
                            }
                        }
                    } catch (ex: IOException) {
                        // Errors while opening the connection are reported to the subscriber and
                        // nothing is sent.
                        subscriber.onError(ex)
                        return@unsafeCreate
                    }

                    if (connection == null) {
                        throw FatalError("The connection should not be null")
                    }
                    try {
                        val finalConnection = connection!!
                        // Unsubscribing disconnects on a new thread, which can abort a connection
                        // that is still blocked while this block runs.
                        subscriber.add(Subscriptions.create { Thread { finalConnection.disconnect() }.start() })

                        val requestBody = bodyBytes
                        // Output is enabled only when there is a body. Getting the output stream
                        // opens the connection, so the later connect() call is ignored when a body
                        // was written.
                        if (requestBody != null) {
                            connection!!.doOutput = true
                            val os = connection!!.outputStream
                            os.write(requestBody)
                            os.flush()
                        }

                        connection!!.connect()

                        // Get the response
                        var responseBytes: ByteArray? = null
                        // Blocks until the status line arrives or the read timeout expires.
                        val statusCode = connection!!.responseCode
                        // A 404 has already been reported as an error by handleBadResponse and
                        // stops here. A 401 only signals logoff and its response is still read and
                        // delivered.
                        if (handleBadResponse(subscriber, statusCode, requestUrl, enableLogoffHandler)) {
                            return@unsafeCreate
                        } else {
                            // Statuses of 400 and above are read from the error stream, which may
                            // be null; responseBytes then stays null.
                            val inputStream = if (statusCode < 400) connection!!.inputStream else connection!!.errorStream
                            inputStream?.let {
                                val bis = BufferedInputStream(inputStream)
                                val baos = ByteArrayOutputStream()
                                // Copies the response in 512-byte chunks until end of stream.
                                val buf = ByteArray(512)
                                var read = bis.read(buf)
                                while (read != -1) {
                                    baos.write(buf, 0, read)
                                    read = bis.read(buf)
                                }

                                responseBytes = baos.toByteArray()
                            }
                        }

                        // The outer status only carries the envelope; the decrypted inner status,
                        // headers and body replace it, and the inner status is checked again for
                        // 401 and 404.
                        if (mUseE2e) {
                            val response = e2eDecrypt(requestUrl.toURI(), statusCode, responseBytes)

                            if (handleBadResponse(subscriber, response.statusCode, requestUrl, enableLogoffHandler)) {
                                return@unsafeCreate
                            } else {
                                subscriber.onNext(response)
                            }
                        } else {
                            // Plain mode passes the connection's own header fields on with the
                            // status and body.
                            subscriber.onNext(HttpResponse(statusCode, responseBytes, connection!!.headerFields))
                        }
                        subscriber.onCompleted()
                    } catch (ioEx: IOException) {
                        // I/O failures while sending or reading become an error on the subscriber.
                        subscriber.onError(ioEx)
                    } finally {
                        // The connection is disconnected on every exit path, including the 404
                        // return.
                        connection!!.disconnect()
                    }
                }
                        .subscribeOn(Schedulers.from(mThreadPoolExecutor))
                        .onErrorResumeNext { throwable ->
                            val msg = throwable.localizedMessage ?: ""
                            // This mapping covers only the request itself, not errors from
                            // checkAuthState. Connection refusals, socket timeouts and messages
                            // naming ENETUNREACH or ETIMEDOUT become
                            // CannotConnectToServerException with a localised message; other
                            // errors pass through unchanged.
                            if (throwable is ConnectException
                                    || throwable is SocketTimeoutException
                                    || msg.contains("ENETUNREACH")  // socket-level: network unreachable
                                    || msg.contains("ETIMEDOUT")    // socket-level: connection timed out
                            ) {
                                return@onErrorResumeNext Observable.error<HttpResponse>(
                                        CannotConnectToServerException(
                                                mContext.getString(R.string.cannot_connect_to_server_error), throwable))
                            } else {
                                return@onErrorResumeNext Observable.error<HttpResponse>(throwable)
                            }
                        }
        )
    }

    /**
     * Unlike request, results stay on the pool thread instead of moving to the main thread.
     */
    override fun threadRequest(url: URL,
                               httpMethod: String,
                               optionalBody: JSONObject?,
                               additionalHttpHeaders: Map<String, String>?,
                               flags: Int,
                               connectTimeoutMs: Int,
                               readTimeoutMs: Int): Observable<JsonHttpResponse> {
        return threadRequest(url, httpMethod, optionalBody, additionalHttpHeaders, flags, connectTimeoutMs, readTimeoutMs, true)
    }

    private fun threadRequest(url: URL,
                              httpMethod: String,
                              optionalBody: JSONObject?,
                              additionalHttpHeaders: Map<String, String>?,
                              flags: Int,
                              connectTimeoutMs: Int,
                              readTimeoutMs: Int,
                              enableLogoutHandler: Boolean): Observable<JsonHttpResponse> {
        // The JSON body is serialised once and reused for logging and for the request bytes.
        val jsonStr = optionalBody?.toString()

        // 1. Create the entity.
        if (flags and Session.REQUEST_SENSITIVE == 0) {
            // Bodies are logged only when the REQUEST_SENSITIVE bit is clear.
            jsonStr?.let {
                LOG.debug("{} request body = {}", url.toString(), it)
            }
        }

        // A null body stays null, so threadDataRequest writes no output.
        val body = jsonStr?.toByteArray(Charsets.UTF_8)

        // 1b. Append additional headers to the standard headers
        val userAgent = String.format("CommandCentreMobile/%s Android/%s", "9.10.002", android.os.Build.VERSION.RELEASE)
        // Caller headers are merged last, so they override User-Agent or Time-Zone. Content-Type
        // is set for any non-empty body, so an empty JSONObject, serialised as "{}", still gets
        // it.
        val headers: MutableMap<String, String> = mutableMapOf(
                "User-Agent" to userAgent,
                "Time-Zone" to TimeZone.getDefault().id
        )

        if (body != null && body.isNotEmpty()) {
            headers["Content-Type"] = "application/json"
        }

        if (additionalHttpHeaders != null) {
            headers.putAll(additionalHttpHeaders)
        }

        // 2. Do the request and transform the response.
        return threadDataRequest(url, httpMethod, body, headers, connectTimeoutMs, readTimeoutMs, enableLogoutHandler)
                .flatMap { httpResponse ->
                    val responseData = httpResponse.Data
                    val responseHeaders = httpResponse.Headers
                    val statusCode = httpResponse.StatusCode
                    var jsonObject: JSONObject? = null
                    // An empty or missing body gives a response with a null jsonObject instead of
                    // an error.
                    if (responseData != null && responseData.isNotEmpty()) {
                        if (flags and Session.REQUEST_SENSITIVE == 0) {
                            LOG.debug("{} response length = {}", url.toString(), responseData.size)
                        }

                        var jsonString = ""
                        try {
                            jsonString = String(responseData, StandardCharsets.UTF_8)

                            // Accept `""` as `{}`
                            jsonObject = if (jsonString.length == 2 && jsonString.contains("\"\""))
                                JSONObject()
                            else
                                JSONObject(jsonString)
                        } catch (e: Exception) { // JSONException, UnsupportedEncodingException
                            // Invalid JSON is not an error either: the status and headers are kept
                            // with a null jsonObject, and callers such as ExpectHttpStatusCode
                            // decide what to do.
                            LOG.warn("{} {} returned invalid JSON. HTTP status: {}", httpMethod, url, statusCode)
                            LOG.error("JSON error: {}", e.message)
                            if (flags and Session.REQUEST_SENSITIVE == 0) {
                                LOG.debug("invalid JSON string: {}", jsonString)
                            }
                            return@flatMap Observable.just(JsonHttpResponse(statusCode, null, responseHeaders))
                        }
                    }
                    // Valid JSON, or the `""` case, is emitted with the original status and
                    // headers.
                    Observable.just(JsonHttpResponse(statusCode, jsonObject, responseHeaders))
                }
    }

    /**
     * Returns true only for 404, after it has already failed the subscriber. A 401 emits
     * "disconnect" and completes mDidLogOff when enabled, but returns false so the response still
     * reaches the caller.
     */
    private fun handleBadResponse(subscriber: Subscriber<in HttpResponse>, statusCode: Int, url: URL, enableLogoutHandler: Boolean): Boolean {
        if (statusCode == 401) {
            LOG.debug("unauthorized response from request to $url")
            if (enableLogoutHandler) {
                mDidLogOff.onNext(LOG_OFF_RESULT_DISCONNECT)
                mDidLogOff.onCompleted()
            }
        }

        if (statusCode == 404) {
            LOG.debug("file not found from request to $url")
            subscriber.onError(FileNotFoundException(mContext.getString(R.string.item_search_not_found_or_not_privileged)))
            return true
        }

        return false
    }

    /**
     * Builds one DER-encoded ASN.1 sequence and encrypts it with the site key. The sequence holds
     * a leading message identifier, then identifier/value pairs for the path with query, the
     * method, the headers as a flat list of alternating name and value strings, and the body as a
     * bit string when present.
     */
    private fun e2eEncrypt(url: URL, httpMethod: String, body: ByteArray?, headers: Map<String, String>?, cookies: List<String>): ByteArray {
        if (mSiteE2eKey == null)
            throw E2eException.SiteE2eKeyMissingException()

        val headerContainer = ArrayList<AsnObject>()

        headers?.forEach {
            if (it.value == null) return@forEach
            headerContainer.add(AsnObject.utf8String(it.key))
            headerContainer.add(AsnObject.utf8String(it.value!!))
        }

        // All cookies go into a single Cookie header, joined by commas; "a=1; Max-Age=60" and
        // "b=2" become "a=1; Max-Age=60,b=2".
        if (cookies.isNotEmpty()) {
            headerContainer.add(AsnObject.utf8String("Cookie"))
            headerContainer.add(AsnObject.utf8String(cookies.joinToString(",")))
        }

        val requestContainer = ArrayList<AsnObject>()
        requestContainer.add(AsnObject.objectIdentifier("1.2.999.6.11.1.1"))
        // Only the path and query are sent, so the host of the original URL plays no part in the
        // envelope.
        requestContainer.add(AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.11.2.1"), AsnObject.utf8String(url.pathAndQuery)))
        requestContainer.add(AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.11.2.2"), AsnObject.utf8String(httpMethod)))
        requestContainer.add(AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.11.2.5"), AsnObject.sequence(headerContainer)))

        if (body != null) {
            requestContainer.add(AsnObject.sequence(AsnObject.objectIdentifier("1.2.999.6.11.2.3"), AsnObject.bitString(body)))
        }

        val encodedRequest = AsnObject.sequence(requestContainer).derEncode()
        // mSiteE2eKey is non-null here, because the check at the top throws
        // SiteE2eKeyMissingException otherwise.
        return mE2eService.encrypt(encodedRequest, mSiteE2eKey!!)
    }

    @Throws(Exception::class)
    private fun e2eDecrypt(uri: URI, statusCode: Int, body: ByteArray?): HttpResponse {
        // Only a 200 response with a body carries an encrypted payload
        if (statusCode != HttpURLConnection.HTTP_OK || body == null) {
            // Unexpected state!
            LOG.warn("Unexpected E2E response {}", statusCode)
            // Without an encrypted payload, only the outer status is returned, with no body or
            // headers.
            return HttpResponse(statusCode, null, null)
        }

        // Decrypt response payload
        val decrypted = mE2eService.decrypt(body)
        // The decrypted bytes must form an ASN.1 sequence whose first child is the expected reply
        // identifier. Each later child that is a sequence holding an identifier and a value is
        // read as one field. Children that are malformed or have unknown identifiers are skipped,
        // and only a missing status code makes the reply invalid.
        val decryptedResponseAsn = AsnObject.derDecode(decrypted)
        var innerResponseStatusCode: Int? = null
        var responseBody: ByteArray? = null
        var responseHeaders: Array<String>? = null

        // Search through the ASN sequence looking for the relevant fields
        if (decryptedResponseAsn != null && decryptedResponseAsn.tag == AsnTag.Simple.SEQUENCE) {
            val sequences = decryptedResponseAsn.children?.iterator()

            if (sequences == null || !sequences.hasNext())
                throw Exception("Invalid E2E message received - no leading message oid")

            val messageIdentifier =  AsnObject.decodeObjectIdentifier(sequences.next().value ?: byteArrayOf())
            if (messageIdentifier != "1.2.999.6.11.1.2")
                throw Exception("Invalid E2E message received - bad message oid")

            while (sequences.hasNext()){
                val currentSequence = sequences.next()

                if (currentSequence.tag != AsnTag.Simple.SEQUENCE || currentSequence.children == null)
                    continue

                val kve = currentSequence.children?.iterator()

                if (kve == null || !kve.hasNext()) continue

                val oid = AsnObject.decodeObjectIdentifier(kve.next().value ?: byteArrayOf())

                if (!kve.hasNext()) continue

                val data = kve.next()

                when (oid) {
                    "1.2.999.6.11.2.3" -> {
                        responseBody = data.value ?: throw Exception("Invalid E2E message received - missing value from kvp")
                    }
                    "1.2.999.6.11.2.4" -> {
                        val statusCodeAsn = data.value ?: throw Exception("Invalid E2E message received - missing value from kvp")
                        innerResponseStatusCode = AsnObject.decodeInteger(statusCodeAsn)
                    }
                    "1.2.999.6.11.2.5" -> {
                        val headers = data.children ?: throw Exception("Invalid E2E message received - missing value from kvp")
                        // Each header entry is decoded as UTF-8; an entry without a value becomes
                        // an empty string.
                        val headerList = headers.map { h -> String(h.value ?: byteArrayOf(), Charsets.UTF_8) }.toTypedArray()
                        responseHeaders = headerList
                    }
                }
            }

            if (innerResponseStatusCode == null)
                throw Exception("Invalid response received - no status code")

            val responseHeadersFlattened = mutableMapOf<String, List<String>>()

            val headerValues = responseHeaders
            if (headerValues != null) {
                // Names sit at even indices and values at odd ones, so ["Set-Cookie", "auth=x",
                // "Date", d] gives two entries; with an odd count, the last element is dropped.
                for (index in 0 until headerValues.size / 2) {
                    responseHeadersFlattened[headerValues[index * 2]] = headerValues[1 + (index * 2)].split("'")
                }
            }

            // Passing the inner headers to the cookie handler is how cookies sent inside the
            // envelope, such as a new "auth" cookie, reach the store in E2E mode.
            mCookieManager.put(uri, responseHeadersFlattened)
            return HttpResponse(innerResponseStatusCode, responseBody, responseHeadersFlattened)
        }

        // A payload that does not decode to an ASN.1 sequence is rejected.
        throw Exception("Decrypted response was not an ASN Object")
    }

    override fun getWithURL(url: URL): Observable<JsonHttpResponse> {
        return request(url, "GET", null)
    }

    override fun request(url: URL, httpMethod: String, body: JSONObject?): Observable<JsonHttpResponse> {
        return request(url, httpMethod, body, Session.REQUEST_DEFAULT)
    }

    override fun request(url: URL, httpMethod: String, body: JSONObject?, flags: Int): Observable<JsonHttpResponse> {
        return request(url, httpMethod, body, null, flags)
    }

    /**
     * The request overloads all delegate to threadRequest with the 401 handler on and deliver
     * results on the main thread; the shorter ones fill in default flags, headers and timeouts.
     */
    override fun request(url: URL, httpMethod: String, body: JSONObject?, additionalHttpHeaders: Map<String, String>?, flags: Int): Observable<JsonHttpResponse> {
        return threadRequest(url, httpMethod, body, additionalHttpHeaders, flags, Session.DEFAULT_CONNECT_TIMEOUT_MS, Session.DEFAULT_READ_TIMEOUT_MS)
                .observeOn(AndroidMainThreadScheduler.instance())
    }

    override fun request(url: URL, httpMethod: String, body: JSONObject?, additionalHttpHeaders: Map<String, String>?, flags: Int, connectTimeoutMs: Int, readTimeoutMs: Int): Observable<JsonHttpResponse> {
        return threadRequest(url, httpMethod, body, additionalHttpHeaders, flags, connectTimeoutMs, readTimeoutMs)
                .observeOn(AndroidMainThreadScheduler.instance())
    }

    /**
     * Raw requests skip threadRequest, so they get no User-Agent, Time-Zone or Content-Type header
     * unless the caller supplies one.
     */
    override fun dataRequest(url: URL, httpMethod: String, optionalBody: ByteArray?, optionalAdditionalHttpHeaders: Map<String, String>?): Observable<HttpResponse> {
        return threadDataRequest(url, httpMethod, optionalBody, optionalAdditionalHttpHeaders, Session.DEFAULT_CONNECT_TIMEOUT_MS, Session.DEFAULT_READ_TIMEOUT_MS)
                .observeOn(AndroidMainThreadScheduler.instance())
    }

    /**
     * Enrols this client with the server by posting its public key to the server's enrolment endpoint.
     */
    @Throws(MalformedURLException::class)
    override fun enrol(serverUrl: String,
                       clientName: String,
                       encryptedPublicKey: ByteArray,
                       publicKeyHash: ByteArray,
                       enrolmentKeyHash: ByteArray): Observable<JsonHttpResponse> {
        // The encrypted public key, its hash and the enrolment key hash are all sent
        // Base64-encoded. The enrolment key hash goes in the Authorization header after a fixed
        // scheme word.
        val enc = encodeBase64(encryptedPublicKey)
        val hashB64 = encodeBase64(publicKeyHash)
        val encHash = encodeBase64(enrolmentKeyHash)

        try {
            val data = JSONObject()
                    .put("clientName", clientName)
                    .put("publicKey", enc)
                    .put("publicKeyHash", hashB64)

            // The URL is built by appending "/enrolment" to serverUrl, not through
            // urlForRelativePath, so no base URL is needed. A malformed serverUrl throws
            // synchronously, and any status other than 200 fails the observable.
            return request(URL("$serverUrl/enrolment"), "POST", data, mapOf("Authorization" to "GGL-MOBILE-ENROLMENT $encHash"), Session.REQUEST_SENSITIVE)
                    .lift(ExpectHttpStatusCode<JsonHttpResponse>(HttpURLConnection.HTTP_OK))
        } catch (e: JSONException) {
            LOG.error(e.message, e)
            throw FatalError("can't construct enrolment request JSON", e)
        }
    }

    /**
     * An empty or missing body gives null, and so do bytes that BitmapFactory cannot decode.
     */
    override fun requestImage(url: URL): Observable<Bitmap?> {
        return dataRequest(url, "GET", null, null)
                .flatMap {
                    val bmp =
                            if (it.Data != null && it.Data.isNotEmpty()) {
                                BitmapFactory.decodeByteArray(it.Data, 0, it.Data.size)
                            } else {
                                null
                            }
                    Observable.just(bmp)
                }
    }

    /**
     * Accepts a "results" array, or else a "divisions" array, and keys each division by its href,
     * keeping array order. Any JSONException, including neither array being present, becomes a
     * FatalError.
     */
    override fun loadDivisionsWithURL(url: URL): Observable<Map<String, Division>> {
        return request(url, "GET", null)
                .lift(ExpectHttpStatusCode(HttpURLConnection.HTTP_OK))
                .map lambda@{
                    try {
                        val json = it.jsonObject
                                ?: throw JSONException("missing json data")
                        LOG.debug(".....called loadDivisionsWithURL .....")
                        LOG.debug("divisions list: {}", json)

                        val mData = LinkedHashMap<String, Division>()
                        val result: JSONArray = when {
                            json.has("results") -> {
                                json.getJSONArray("results")
                            }
                            else -> {
                                json.getJSONArray("divisions")
                            }
                        }

                        LOG.debug(result.toString())
                        for (i in 0 until result.length()) {
                            val href = result.getJSONObject(i).getString("href")
                            val d = Division(result.getJSONObject(i))
                            mData[href] = d
                        }

                        // resolve children relationships
                        for (key in mData.keys) {
                            val d = mData[key]
                            // A parent reference whose href is in the same list gets the child's
                            // href added to its childrenRefs; parents outside the list are
                            // ignored. Example: A with href a, and B with parent a, gives
                            // A.childrenRefs containing B's href.
                            if (d?.getParent() != null && mData.containsKey(d.getParent().toString())) {
                                mData[d.getParent().toString()]?.childrenRefs?.add(d.href!!)
                            }
                        }
                        mData
                    } catch (e: JSONException) {
                        throw FatalError(e.message ?: "JSONException", e)
                    }
                }
    }

    /**
     * Uses threadRequest, so the map below runs on the pool thread and the result is not moved to
     * the main thread. A null JSON body gives a null map.
     */
    override fun loadCardholderThumbnailsWithURL(url: URL): Observable<Map<String, Bitmap>?> {
        return threadRequest(url, "GET", null, null, Session.REQUEST_DEFAULT, Session.DEFAULT_CONNECT_TIMEOUT_MS, Session.DEFAULT_READ_TIMEOUT_MS)
                .lift(ExpectHttpStatusCode(HttpURLConnection.HTTP_OK))
                .map lambda@{
                    if (it.jsonObject == null) {
                        LOG.warn("Unexpected null JsonObject in response from get thumbnails")
                        return@lambda null
                    }

                    val data = mutableMapOf<String, Bitmap>()
                    val thumbnails = it.jsonObject.optJSONArray("results")

                    if (thumbnails != null) {
                        for (objectIndex in 0 until thumbnails.length()) {
                            val thumbnailObject = thumbnails.optJSONObject(objectIndex)
                            val cardholderId = Util.optStringNullable(thumbnailObject, "id")
                            val base64Thumbnail = Util.optStringNullable(thumbnailObject, "thumbnail")
                            // A missing thumbnail, or the literal string "null", maps to the
                            // shared empty bitmap; every other value is Base64-decoded and passed
                            // to BitmapFactory.
                            val value = if (base64Thumbnail != null && base64Thumbnail != "null") {
                                val thumbnailBytes = decodeBase64(base64Thumbnail)
                                BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.size)
                            } else {
                                mEmptyBitmap
                            }

                            // Each entry must have an "id"; without one, !! throws and the
                            // observable fails.
                            data[cardholderId!!] = value
                        }
                    }
                    data
                }
    }

    /**
     * Called after logon and after restore. It stores the raw and parsed configuration, then sets
     * unlock options, lock time, operator, auth token and refresh settings from it.
     */
    private fun attachSessionConfiguration(configJSON: JSONObject) {
        mConfiguration = configJSON
        mSessionConfig = SessionConfiguration.parse(configJSON)

        LOG.info("Connected; Server version: " + configJSON.optString("version"))

        val authUnlockMethods = configJSON.optJSONObject("unlockMethods")
        // If "unlockMethods" is absent, the biometric flag and unlock links keep their earlier
        // values.
        if (authUnlockMethods != null) {
            unlockMethodBiometrics = authUnlockMethods.optBoolean("biometric", false)
            linkUnlockWithPassword = Link.create(authUnlockMethods.opt("password"))
            linkUnlockWithUsercode = Link.create(authUnlockMethods.opt("usercode"))
        }

        lockTime = configJSON.optInt("lockTime", -1)

        var opInfo: OperatorInfo? = null
        val operatorJson = configJSON.optJSONObject("operator")
        if (operatorJson != null) {
            try {
                opInfo = OperatorInfo(operatorJson)
            } catch (e: JSONException) {
                throw FatalError(e.message ?: "JSONException", e)
            }
        }

        val operatorID = configJSON.optInt("operatorID", -1)
        // A full "operator" object takes precedence. Without one, an "operatorID" of 42 gives
        // OperatorInfo(42), and with neither the operator becomes null.
        operator = if (opInfo == null && operatorID != -1) OperatorInfo(operatorID) else opInfo

        // Pick up the auth cookie if the cookie manager has received one
        mCookieManager.cookies["auth"]?.let {
            authenticationToken = it
        }

        // If "refresh" is present, both "href" and "interval" are required and getString or getInt
        // throws otherwise. If it is absent, the earlier link and interval are kept.
        val refresh = configJSON.optJSONObject("refresh")
        if (refresh != null) {
            refreshTokenLink = Link.create(refresh.getString("href"))
            mRefreshIntervalSeconds = refresh.getInt("interval")
        }
    }

    /**
     * Returns an observable that only completes or fails, never emitting a response. It is empty
     * unless there is an auth cookie and a refresh link, the cookie has a receive time and
     * max-age, the request is not itself the refresh, and the interval has passed. With an
     * interval of 300 and a cookie received 400 s ago, a refresh is started.
     */
    private fun checkAuthState(requestedUrl: URL): Observable<HttpResponse> {
        val auth = authenticationToken ?: return Observable.empty()    // no authentication .. early out
        val refreshLink = refreshTokenLink ?: return Observable.empty()   // no refresh link .. early out

        // if authenticationToken.timeReceived and authenticationToken.maxAge is null, don't refresh
        if (authenticationToken!!.timeReceived === null || authenticationToken!!.maxAge === null) {
            return Observable.empty()
        }

        // don't refresh the auth token if the request url is the refresh url
        if (requestedUrl == refreshLink.url) {
            return Observable.empty()
        }

        // don't refresh the auth token if it shouldn't be refreshed.
        if (!authenticationToken!!.shouldRefresh(mRefreshIntervalSeconds)) {
            return Observable.empty()
        }

        // we are in the process of refreshing the token... allow it to finish.
        if (mRefreshingAuthTokenSubject.value == true) {
            // Another refresh is already running, so this request waits for the flag to return to
            // false and then proceeds, whether or not that refresh succeeded.
            return mRefreshingAuthTokenSubject.first { t -> t == false }.flatMap { Observable.empty<HttpResponse>() }
        }

        // The flag is raised here, when the request observable is built, not when it is
        // subscribed.
        mRefreshingAuthTokenSubject.onNext(true)

        LOG.info("requesting auth cookie refresh")
        // Runs on completion, error or cancellation, and always lowers the flag. A different
        // cookie object from the one captured at the start means the refresh produced a new token.
        return requestAuthTokenRefresh(refreshLink).doOnUnsubscribe {
            val updatedCookie = authenticationToken
            if (auth !== updatedCookie && updatedCookie?.timeReceived !== null) {
                LOG.info("auth cookie refresh completed - cookie is due for refresh in " + ((updatedCookie.timeReceived!!.time + mRefreshIntervalSeconds * 1000) - Date().time) / 1000 + "s")
            } else {
                LOG.info("auth cookie refresh request cancelled")
            }
            mRefreshingAuthTokenSubject.onNext(false)
        }
    }

    /**
     * First POSTs an empty JSON object and expects 200 with "challenge" and "algorithm". It signs
     * the decoded challenge with the client private key, then POSTs the challenge and signature to
     * the same link and again expects 200. A first reply without JSON completes without
     * refreshing. The observable never emits a response.
     */
    private fun requestAuthTokenRefresh(refreshLink: Link): Observable<HttpResponse> {
        val url = refreshLink.url
        return threadRequest(url, "POST", JSONObject(), null, Session.REQUEST_DEFAULT, Session.DEFAULT_READ_TIMEOUT_MS, Session.DEFAULT_READ_TIMEOUT_MS)
                .lift(ExpectHttpStatusCode<JsonHttpResponse>(HttpURLConnection.HTTP_OK))
                .flatMap lambda@{ refreshResponse ->
                    val jsonObject = refreshResponse.jsonObject
                    if (jsonObject == null) {
                        return@lambda Observable.empty<JsonHttpResponse>()
                    }
                    val challenge = jsonObject.getString("challenge")
                    val algorithm = jsonObject.getString("algorithm")

                    // Only SHA256withRSA challenges are signed; any other algorithm fails with
                    // IllegalArgumentException.
                    if (algorithm != "SHA256withRSA") {
                        return@lambda Observable.error<JsonHttpResponse>(IllegalArgumentException("algorithm"))
                    }

                    val signature = try {
                        val signer = Signature.getInstance("SHA256withRSA")
                        signer.initSign(mPrivateKey)
                        signer.update(decodeBase64(challenge))
                        signer.sign()
                    } catch (ex: Exception) {
                        throw FatalError("Can't create or init Signature object", ex)
                    }

                    val body = JSONObject().put("challenge", challenge)

                    // The second POST targets the refresh URL, so checkAuthState skips it and it
                    // cannot recurse into another refresh.
                    request(refreshLink.url, "POST", body.put("signature", encodeBase64(signature)))
                }
                .lift<JsonHttpResponse>(ExpectHttpStatusCode<JsonHttpResponse>(HttpURLConnection.HTTP_OK))
                .flatMap {
                    LOG.info("successfully refreshed our session authentication token")
                    // The cookie handler has already stored the new "auth" cookie from this
                    // response, so it only needs copying into authenticationToken.
                    mCookieManager.cookies["auth"]?.let {
                        authenticationToken = it
                    }
                    Observable.empty<HttpResponse>()
                }
    }

    /**
     * Builds a TLS context for this server from the stored client certificate, private key and
     * server certificate. All three must be set, or FatalError is thrown. If building fails,
     * mSslContext is left null.
     */
    private fun setupSSLContext() {
        val clientCertificate = mClientCertificate
                ?: throw FatalError("setupSSLContext called before client certificate assigned")
        val privateKey = mPrivateKey
                ?: throw FatalError("setupSSLContext called before privateKey assigned")
        val serverCertificate = mServerCertificate
                ?: throw FatalError("setupSSLContext called before server certificate assigned")

        try {
            // presents the client certificate and its private key to the server
            val keyManager = object : X509ExtendedKeyManager() {
                private val clientAlias = "client"

                override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String> {
                    return arrayOf(clientAlias)
                }

                override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String {
                    return clientAlias
                }

                override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? {
                    return null
                }

                override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? {
                    return null
                }

                override fun getCertificateChain(alias: String?): Array<X509Certificate> {
                    return arrayOf(clientCertificate)
                }

                override fun getPrivateKey(alias: String?): PrivateKey {
                    return privateKey
                }
            }

            // only the stored server certificate is trusted
            val trustServerCertificates = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    throw CertificateException("Client certificates are not accepted")
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    // The server is accepted only when the first certificate of its chain equals
                    // the stored server certificate; an empty chain is rejected.
                    if (chain.isEmpty() || chain[0] != serverCertificate) {
                        throw CertificateException("Server certificate does not match the enrolled server certificate")
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf(serverCertificate)
                }
            }

            val sslContext = SSLContext.getInstance("TLS")
            // Assigned before init, so the catch blocks reset it to null if init fails.
            mSslContext = sslContext
            sslContext.init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(trustServerCertificates), null)
        } catch (e: NoSuchAlgorithmException) {
            LOG.error("Can't set up SSL context!", e)
            mSslContext = null
        } catch (e: KeyManagementException) {
            LOG.error("Can't set up SSL context!", e)
            mSslContext = null
        }
    }

    /**
     * Throws FatalError before a configuration is attached; afterwards it reads "demoSite", which
     * defaults to false.
     */
    override val isConnectedToDemoSite: Boolean
        get() {
            if (mConfiguration == null) {
                throw FatalError("getLoggedOnOperator called before sessionConfiguration available. Must log on first")
            }
            return mConfiguration!!.optBoolean("demoSite", false)
        }

    /**
     * Re-reads the session with the current cookie and needs a base URL, so it follows the
     * resuming constructor or logon. A 200 with JSON attaches the configuration and emits the
     * response; a 200 without JSON gives a FatalError error; any other status fails in
     * ExpectHttpStatusCode.
     */
    override fun restore(): Observable<JsonHttpResponse> {
        Util.ParameterAssert(mBaseUrl)

        val url = urlForRelativePath("session")
        return request(url, "GET", null)
                .lift(ExpectHttpStatusCode(Session.HttpStatusCode.OK.code))
                .flatMap {
                    if (it.jsonObject != null) {
                        val configJSON = it.jsonObject
                        attachSessionConfiguration(configJSON)
                        Observable.just(it)
                    } else {
                        Observable.error<JsonHttpResponse>(FatalError("server session restore did not return valid JSON"))
                    }
                }
    }

    override val didLogOff: Observable<String>
        get() = mDidLogOff

    /**
     * The next attached configuration that contains "unlockMethods" overwrites this value.
     */
    override fun setUnlockAllowsBiometric(allows: Boolean) {
        unlockMethodBiometrics = allows
    }

    /**
     * Needs a link for the cardholders feature, plus either a facility code or QR access-token
     * scanning.
     */
    override val isBarcodeScanningEnabled: Boolean
        get() {
        return urlForFeature("cardholders", "cardholders") != null
                && (codeScanFacilityCode() != null || isQrCodeAccessTokenScanningEnabled)
    }

    override val isGrabbaScanningEnabled: Boolean
        get() = false

    /**
     * False when no configuration has been parsed.
     */
    override fun areMobileNotificationsEnabled(): Boolean {
        return mSessionConfig?.mobileNotificationsEnabled == true
    }

    /**
     * Deferred, so the checks run at subscription time against the configuration current then.
     * Each precondition that fails becomes an error instead of a throw, and the post must answer
     * 204.
     */
    override fun updateNotificationToken(notificationToken: String): Observable<JsonHttpResponse> {
        return Observable.defer {
            if (mSessionConfig == null)
                return@defer Observable.error<JsonHttpResponse>(Exception("User not logged in while attempting to update Notification Token"))

            if (!mSessionConfig!!.mobileNotificationsEnabled)
                return@defer Observable.error<JsonHttpResponse>(Exception("Mobile Notifications not enabled while attempting to update Notification Token"))

            if (mSessionConfig!!.mobileNotificationTokenUrl == null)
                return@defer Observable.error<JsonHttpResponse>(Exception("Server did not supply URL to post notification tokens to"))

            val notificationTokenPayload = JSONObject()
            try {
                notificationTokenPayload.put(
                        NotificationFields.NOTIFICATION_TOKEN,
                        wrapNotificationTokenDeviceData(notificationToken)
                )
            } catch (e: JSONException) {
                throw FatalError("Unexpected error wrapping notification token", e)
            }

            request(mSessionConfig!!.mobileNotificationTokenUrl!!, "POST", notificationTokenPayload)
                    .lift(ExpectHttpStatusCode(HttpURLConnection.HTTP_NO_CONTENT))
        }
    }

    companion object {
        internal val LOG: Logger = LoggerFactory.getLogger(DefaultSession::class.java)

        /**
         * Installs the default trust manager and hostname verifier used by connections
         * that are not given their own SSLContext.
         */
        init {
            val trustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                    validateCerts(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    validateCerts(chain, authType)
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf()
                }
            }

            try {
                val s = "jsse.enableSNIExtension"
                System.setProperty(s, "false")
                val sc = SSLContext.getInstance("TLS")
                sc.init(null, arrayOf<TrustManager>(trustManager), null)
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
                HttpsURLConnection.setDefaultHostnameVerifier { hostname, _ -> validateHostname(hostname) }
            } catch (e: GeneralSecurityException) {
                throw ExceptionInInitializerError(e)
            }

        }

        @Throws(CertificateException::class)
        internal fun validateCerts(chain: Array<out X509Certificate>, authType: String) {
            if (chain == null || authType == null) {
                throw CertificateException("Impossible")
            }
        }

        /**
         * Accepts every hostname except one reserved value.
         * @param hostname
         * @return
         */
        private fun validateHostname(hostname: String?): Boolean {
            return hostname != "1d14f3fec39a4a4d86aa684c96a71722"
        }

        /**
         * Outcome strings emitted on mDidLogOff: "disconnect" after a 401, "fail" when the logoff
         * request fails, and "success" or "successAuto" for a logoff started by the user or
         * automatically.
         */
        private const val LOG_OFF_RESULT_DISCONNECT = "disconnect"
        private const val LOG_OFF_RESULT_FAIL = "fail"
        private const val LOG_OFF_RESULT_SUCCESS = "success"
        private const val LOG_OFF_RESULT_SUCCESS_AUTO = "successAuto"

        private const val GALLAGHER_CLOUD_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuT3vu+gBf+5Jun7Quq0Yoqu9q5F0/hb1IBR/ACDtA5xkibyUGEtX64d4gXMIJUXNiqe230d/HQqDSVQ6CwBpLQ08f9Zo+qaXcf+0RBYKL3PlEbt59WP8jjA57XebvbfMtwDuSJD+uKkaPhvW9PImJSeVY8qOOVZseNAs3kYVRRcv9LRTL0d7qH3vGYW4FqQs7zTeOkgbW5TcJwhM4QXPkxF+aMWiFAqkHWJ6sznCDZpUzI1gDuWjKAu+IRjFPC6My5GDX6xfn871IhON/OuoiiKss2DIfXthgOgi7G862Knsaw4oqJ3w+mm9cUTeb13dM2rFe8JNcsYsc6E7dvcHJwIDAQAB"
        private const val GALLAGHER_IO_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0thep49q3RFubxLc+DfENy5+FdiD0m7fanGJf9EDsakX9zvhUP+Kxb0lwAoylqYCI90sgoHofJW9fAu6jb9RqQWJwijEk8TrVaqDulfeDNs/wRzxYbWyS+D7q7P2oGsNPGDQLvUhSzZxwC46eLDG0ScpWxKtwrbck1BmmP7KuZaIOF2J6+cTR8coGVIAO1fTZ5+bvajaCkUv4VAzygqXENq8HYKJpiSD1hKg+Nd6Rixc8QrlQZtjSeZDfmQ89/bQ8Js9sQdLLMx1uWo66KXIsGJ/AVYMsijRX7NFskblP+69/uVrVDp8bwArMJ6LR9PFVRnJg0oC45q5+iCnE/Sk+QIDAQAB"

        /**
         * Wraps the 'raw' notification token as a Base64 encoded JSON object which
         * contains information about notification token, type of device (iOS, Android)
         * SDK version and Command Centre Mobile app version
         *
         * @param token Android device notification token
         * @return Base64 encoded string of a JSON object
         */
        private fun wrapNotificationTokenDeviceData(token: String): String {
            // Builds a JSON object with the platform, "SDK" plus the API level (level 33 gives
            // "SDK33"), the fixed application version and the token, then Base64-encodes its UTF-8
            // bytes. Used both for the logon parameters and for token updates.
            val tokenData = JSONObject()
            try {
                tokenData.put(NotificationFields.PLATFORM, "Android")
                tokenData.put(NotificationFields.PLATFORM_VERSION, "SDK" + android.os.Build.VERSION.SDK_INT)
                tokenData.put(NotificationFields.APPLICATION_VERSION, "9.10.002")
                tokenData.put(NotificationFields.NOTIFICATION_TOKEN, token)
                return encodeBase64(tokenData.toString().toByteArray(StandardCharsets.UTF_8))
            } catch (e: JSONException) {
                LOG.error("Unexpected error trying to encode token as Base64 encoded JSON", e)
                throw FatalError("Unexpected runtime fault when trying to wrap notification token")
            }

        }
    }
}
