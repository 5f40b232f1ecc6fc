/*
 * Stand-in for: a site server that the app enrols with and logs on to, for the answers the
 * built-in demo site does not give. It listens on loopback only (127.0.0.1), on an ephemeral port
 * unless one is given, over TLS with certificates made at run time (SiteCertificates), and answers
 * what the client sends, as the client reads it:
 *  - POST /api/enrolment: a one-time enrolment code (the server issues it) authorises a device;
 *    the device's public key comes encrypted with the key the code encodes, and the signed client
 *    certificate and the server certificate go back encrypted the same way. A direct server takes
 *    enrolments on the port after its logon port; a cloud server on the same port.
 *  - TLS logon with the enrolled client certificate (POST /api/session): wrong credentials,
 *    lockout after repeated failures, password expiry and change, "device no longer enrolled";
 *    a cloud server answers with a token to sign and activate (POST /api/session/activate).
 *  - a cloud server's E2E key exchange (GET/POST /api/e2e/keys) and every other request wrapped
 *    in POST /api/e2e (SiteE2e); a cloud server refuses unwrapped requests.
 *  - the session: restore, log off, unlock, auth cookie refresh by signed challenge, push-token
 *    registration (the session's notificationToken link).
 *  - readers with Bluetooth settings: search, details, edit (GET + PATCH), live updates through
 *    subscriptions.
 *  - competencies: the search by name that finds the NZ COVID pass competency, and a cardholder's
 *    competency memberships, added or updated through the cardholder's edit link (PATCH).
 *  - cardholders: the search settings (GET /api/cardholders/config), the search by card number and
 *    facility code a scanned code gives (the site's code-scanner facility code and QR access
 *    tokens are in the session's features), the search by the one personal data field marked for
 *    an exact search (Mobile, key pdf_1), and a cardholder's details with the fields asked for.
 * Tests set up its operators, readers and enrolment codes and read what it recorded.
 */
package siteserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLPeerUnverifiedException

class SiteServer(
    /** A cloud server: enrolment on the logon port, E2E for everything after the key exchange, signed-token logon. */
    val cloud: Boolean = false,
    port: Int = 0,
    val siteName: String = "Stand-in Site"
) : Closeable {

    val certificates = SiteCertificates(siteName)
    private val e2e = SiteE2e()
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "siteserver").apply { isDaemon = true } }
    private val servers = ArrayList<HttpsServer>()
    private val random = SecureRandom()
    private val lock = Object()

    /** The logon port; a direct server takes enrolments on [port] + 1. */
    val port: Int

    /** What the user types as a direct server's address. */
    val address: String get() = "127.0.0.1:$port"

    /** The API base URL: a direct server's logon URL, and a cloud server's custom URL. */
    val baseUrl: String get() = "https://127.0.0.1:$port/api"

    // Site policy (tests may change these before the client asks)
    var maxFailedLogons = 3
    var lockoutSeconds = 20
    var sessionSeconds = 600
    var refreshIntervalSeconds = 300
    var minimumPasswordLength = 8
    /** The facility code a plain scanned barcode is searched with, and whether 16-digit QR access tokens are read. */
    var codeScanFacilityCode = 4321
    var qrAccessTokens = true
    val siteGlobalId = "stand-in-" + Integer.toHexString(random.nextInt())

    class Operator(val id: Int, val username: String, var password: String, val usercode: String, val firstName: String, val lastName: String) {
        var passwordExpired = false
        val previousPasswords = ArrayList<String>()
        var failedLogons = 0
        var lockedUntil = 0L
    }

    class Device(val name: String, val certificate: X509Certificate) {
        var enrolled = true
        /** The device's E2E public key (an uncompressed EC point), after a key exchange. */
        var e2ePublicKey: ByteArray? = null
    }

    class SiteSession(val operator: Operator, val device: Device) {
        var activated = false
        var pendingLogonToken: String? = null
        var pendingChallenge: ByteArray? = null
        var failedUnlocks = 0
        var ended = false
    }

    class Reader(val id: Int, var name: String, val serial: String?, val settings: MutableMap<String, Any>?, val defaults: Map<String, Any>?) {
        var version = 0
    }

    class Cardholder(val id: Int, val firstName: String, val lastName: String) {
        /** Competency memberships: membership id -> (competency id, expiry as the client sent it). */
        val competencies = LinkedHashMap<Int, Pair<Int, String>>()
        /** Cards: facility code -> card number. */
        val cards = ArrayList<Pair<Int, String>>()
        /** The value of personal data field 1, Mobile. */
        var mobile: String? = null
    }

    /** One request as it reached a route: the method, the path, and whether it came wrapped in E2E. */
    data class Seen(val method: String, val path: String, val wrapped: Boolean)

    /** A push token as registered: the operator and the token data the device wrapped. */
    data class PushToken(val username: String, val platform: String, val token: String)

    private val operators = LinkedHashMap<String, Operator>()
    private val devices = ArrayList<Device>()
    private val enrolmentCodes = ArrayList<String>()
    private val sessions = HashMap<String, SiteSession>()   // auth cookie value -> session
    private val readers = LinkedHashMap<Int, Reader>()
    private val cardholders = LinkedHashMap<Int, Cardholder>()
    private val competencies = LinkedHashMap<Int, String>()
    private var nextMembershipId = 1
    private val subscriptions = HashMap<Int, Subscription>()
    private var nextSubscriptionId = 1

    val requests: MutableList<Seen> = java.util.Collections.synchronizedList(ArrayList())
    val pushTokens: MutableList<PushToken> = java.util.Collections.synchronizedList(ArrayList())
    val readerPatches: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())
    @Volatile var refreshes = 0
        private set

    init {
        val ssl = certificates.serverSslContext()
        var bound = -1
        for (attempt in 1..20) {
            val logon = bind(port, ssl) ?: continue
            if (cloud) {
                servers.add(logon); bound = logon.address.port; break
            }
            val enrolment = bind(logon.address.port + 1, ssl)
            if (enrolment != null) {
                servers.add(logon); servers.add(enrolment); bound = logon.address.port; break
            }
            logon.stop(0)
            if (port != 0) break
        }
        check(bound > 0) { "no free loopback port for the stand-in site server" }
        this.port = bound
        servers.forEach { it.start() }
    }

    private fun bind(port: Int, ssl: javax.net.ssl.SSLContext): HttpsServer? {
        val server = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
        } catch (e: BindException) {
            return null
        }
        server.httpsConfigurator = object : HttpsConfigurator(ssl) {
            override fun configure(params: HttpsParameters) {
                // the enrolment request comes without a client certificate, every other with one
                params.setSSLParameters(ssl.defaultSSLParameters.apply { wantClientAuth = true })
            }
        }
        server.executor = executor
        server.createContext("/") { exchange -> serve(exchange) }
        return server
    }

    override fun close() {
        servers.forEach { it.stop(0) }
        synchronized(lock) { lock.notifyAll() }
        executor.shutdownNow()
    }

    // region Set-up and inspection for tests

    fun addOperator(username: String, password: String, usercode: String = "1234", firstName: String = "Site", lastName: String = "Operator"): Operator =
        synchronized(lock) {
            val cardholder = addCardholder(firstName, lastName)
            Operator(cardholder.id, username, password, usercode, firstName, lastName).also { operators[username] = it }
        }

    fun addCardholder(firstName: String, lastName: String): Cardholder =
        synchronized(lock) { Cardholder(cardholders.size + 1, firstName, lastName).also { cardholders[it.id] = it } }

    fun cardholder(id: Int): Cardholder = synchronized(lock) { cardholders.getValue(id) }

    /** A competency definition, such as "NZ Covid Pass"; returns its id. */
    fun addCompetency(name: String): Int = synchronized(lock) { (competencies.size + 1).also { competencies[it] = name } }

    fun operator(username: String): Operator = synchronized(lock) { operators.getValue(username) }

    /** Issues a one-time enrolment code, as the site's operator would read it out: 16 characters in hyphenated groups of four. */
    fun issueEnrolmentCode(): String {
        val code = (1..16).map { ENROLMENT_CODE_CHARS[random.nextInt(ENROLMENT_CODE_CHARS.length)] }.joinToString("")
        synchronized(lock) { enrolmentCodes.add(code) }
        return code.chunked(4).joinToString("-")
    }

    val enrolledDevices: List<Device> get() = synchronized(lock) { devices.filter { it.enrolled } }

    /** The site removes the device: its certificate no longer logs on. */
    fun unenrol(device: Device) = synchronized(lock) { device.enrolled = false }

    fun addReader(name: String, serial: String?, bluetooth: Boolean = true): Reader = synchronized(lock) {
        val settings: MutableMap<String, Any>? = if (bluetooth) linkedMapOf(
            "bleUseSiteDefault" to false, "bleEnabled" to true, "bleAdvertiseReaderName" to false,
            "bleAutoConnect" to true, "bleAutoConnectPathLoss" to 60, "bleManualConnect" to true,
            "bleManualConnectPathLoss" to 80, "bleTxPower" to 4) else null
        val defaults: Map<String, Any>? = if (bluetooth) linkedMapOf(
            "bleEnabledDefault" to true, "bleAdvertiseReaderNameDefault" to true, "bleAutoConnectDefault" to false,
            "bleAutoConnectPathLossDefault" to 70, "bleManualConnectDefault" to true,
            "bleManualConnectPathLossDefault" to 90, "bleTxPowerDefault" to 0) else null
        Reader(readers.size + 1, name, serial, settings, defaults).also { readers[it.id] = it }
    }

    fun reader(id: Int): Reader = synchronized(lock) { readers.getValue(id) }

    // endregion

    // region HTTP

    private class Request(
        val method: String,
        val uri: URI,
        val headers: List<Pair<String, String>>,
        val body: ByteArray?,
        val device: Device?,
        val wrapped: Boolean
    ) {
        val path: String get() = uri.path
        val query: Map<String, String> by lazy {
            (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                java.net.URLDecoder.decode(kv[0], "UTF-8") to java.net.URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
        }
        val json: JSONObject by lazy { if (body == null || body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8)) }
        fun header(name: String): String? = headers.lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

        /** Cookies: "a=1; b=2" from a plain request, the raw Set-Cookie strings joined by "," inside an E2E request. */
        fun cookie(name: String): String? = headers.filter { it.first.equals("Cookie", ignoreCase = true) }
            .flatMap { it.second.split(',', ';') }
            .map { it.trim().split("=", limit = 2) }
            .lastOrNull { it.size == 2 && it[0] == name }?.get(1)
    }

    private class Response(val status: Int, val json: JSONObject? = null) {
        val headers = ArrayList<Pair<String, String>>()
        val body: ByteArray? get() = json?.toString()?.toByteArray(Charsets.UTF_8)
        fun header(name: String, value: String) = apply { headers.add(name to value) }
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val device = clientDevice(exchange as HttpsExchange)
            val body = exchange.requestBody.readBytes()
            val headers = exchange.requestHeaders.entries.flatMap { e -> e.value.map { e.key to it } }
            val request = Request(exchange.requestMethod, exchange.requestURI, headers, body, device, false)
            if (request.method == "POST" && request.path == "/api/e2e") {
                val wrapped = e2eRequest(request)
                write(exchange, 200, listOf("Content-Type" to "application/octet-stream"), wrapped)
            } else {
                val response = handle(request)
                write(exchange, response.status, response.headers + ("Content-Type" to "application/json"), response.body)
            }
        } catch (t: Throwable) {
            write(exchange, 500, listOf("Content-Type" to "application/json"),
                JSONObject().put("message", t.toString()).toString().toByteArray())
        } finally {
            exchange.close()
        }
    }

    private fun write(exchange: HttpExchange, status: Int, headers: List<Pair<String, String>>, body: ByteArray?) {
        headers.forEach { exchange.responseHeaders.add(it.first, it.second) }
        if (body == null || body.isEmpty() || status == 204) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun clientDevice(exchange: HttpsExchange): Device? {
        val certificate = try {
            exchange.sslSession.peerCertificates.firstOrNull() as? X509Certificate
        } catch (e: SSLPeerUnverifiedException) {
            null
        } ?: return null
        return synchronized(lock) { devices.lastOrNull { it.certificate == certificate } }
    }

    /** Unwraps an E2E request, answers it as if it came plain, and wraps the answer for the device. */
    private fun e2eRequest(outer: Request): ByteArray {
        val device = outer.device ?: throw IllegalStateException("E2E request without an enrolled client certificate")
        val devicePublicKey = synchronized(lock) { device.e2ePublicKey } ?: throw IllegalStateException("E2E request before the key exchange")
        val inner = e2e.decryptRequest(outer.body ?: ByteArray(0))
        val request = Request(inner.method, URI(inner.pathAndQuery), inner.headers, inner.body, device, true)
        val response = handle(request)
        val headers = response.headers + listOf("Date" to httpDate(), "Content-Type" to "application/json")
        return e2e.encryptResponse(response.status, headers, response.body, devicePublicKey)
    }

    private fun handle(r: Request): Response {
        requests.add(Seen(r.method, r.path, r.wrapped))
        val path = r.path.removePrefix("/api")
        if (cloud && !r.wrapped && path != "/enrolment" && path != "/e2e/keys") {
            return error(403, "This site accepts requests only through end-to-end encryption")
        }
        return when {
            path == "/enrolment" && r.method == "POST" -> enrol(r)
            path == "/e2e/keys" && r.method == "GET" -> e2eKeys(r)
            path == "/e2e/keys" && r.method == "POST" -> e2eKeyExchange(r)
            path == "/session" && r.method == "POST" -> logon(r)
            path == "/session/activate" && r.method == "POST" -> activate(r)
            else -> {
                val token = r.cookie(AUTH_COOKIE)
                val session = synchronized(lock) { token?.let { sessions[it] }?.takeIf { !it.ended && it.activated && it.device === r.device } }
                    ?: return error(401, "Not logged on")
                loggedOn(r, path, token!!, session)
            }
        }
    }

    private fun loggedOn(r: Request, path: String, token: String, session: SiteSession): Response {
        val segments = path.trim('/').split("/")
        return when {
            path == "/session" && r.method == "GET" -> Response(200, sessionConfiguration(session))
            path == "/session" && r.method == "DELETE" -> logoff(token, session)
            path == "/session/unlock" && r.method == "POST" -> unlock(r, session)
            path == "/session/refresh" && r.method == "POST" -> refresh(r, token, session)
            path == "/session/notification_token" && r.method == "POST" -> registerPushToken(r.json.optString("notificationToken"), session)
                ?.let { error(400, it) } ?: Response(204)
            // The division list here is fixed: it always holds one division, "Root Division" with
            // id 2, whatever readers or cardholders the test adds. A real site server lists the
            // divisions the site actually has.
            path == "/divisions" && r.method == "GET" ->
                Response(200, JSONObject().put("results", JSONArray().put(JSONObject().put("id", "2").put("href", "$baseUrl/divisions/2").put("name", "Root Division"))))
            path == "/readers" && r.method == "GET" -> searchReaders(r)
            segments.size >= 2 && segments[0] == "readers" -> {
                val reader = synchronized(lock) { segments[1].toIntOrNull()?.let { readers[it] } } ?: return error(404, "No such reader")
                when {
                    segments.size == 2 && r.method == "GET" -> Response(200, readerJson(reader, null))
                    segments.size == 2 && r.method == "PATCH" -> patchReader(r, reader)
                    segments.size == 3 && segments[2] == "edit" && r.method == "GET" -> readerEdit(reader)
                    segments.size == 3 && segments[2] == "updates" && r.method == "GET" ->
                        Response(200, JSONObject().put("updates", readerJson(reader, fields(r.query["fields"]))))
                    else -> error(404, "Not found")
                }
            }
            segments[0] == "subscriptions" -> subscription(r, segments, session)
            path == "/competencies" && r.method == "GET" -> searchCompetencies(r)
            path == "/cardholders" && r.method == "GET" -> searchCardholders(r)
            path == "/cardholders/config" && r.method == "GET" -> Response(200, cardholderSearchConfig())
            segments.size >= 2 && segments[0] == "cardholders" -> {
                val cardholder = synchronized(lock) { segments[1].toIntOrNull()?.let { cardholders[it] } } ?: return error(404, "No such cardholder")
                when {
                    segments.size == 2 && r.method == "GET" -> Response(200, cardholderJson(cardholder, fields(r.query["fields"])))
                    segments.size == 2 && r.method == "PATCH" -> patchCardholder(r, cardholder)
                    segments.size == 3 && segments[2] == "edit" && r.method == "GET" -> Response(200, JSONObject()
                        .put("update", JSONObject().put("href", "$baseUrl/cardholders/${cardholder.id}"))
                        .put("editable", JSONObject().put("competencies", true)))
                    else -> error(404, "Not found")
                }
            }
            else -> error(404, "Not found")
        }
    }

    // endregion

    // region Enrolment

    private fun enrol(r: Request): Response {
        val authorization = r.header("Authorization")
        if (authorization == null || !authorization.startsWith("GGL-MOBILE-ENROLMENT ")) {
            return error(401, "Enrolment needs an enrolment code")
        }
        val keyHash = decode(authorization.removePrefix("GGL-MOBILE-ENROLMENT ").trim())
        val code = synchronized(lock) {
            enrolmentCodes.firstOrNull { SiteCertificates.sha256(enrolmentKey(it)).contentEquals(keyHash) }
        } ?: return error(403, "The enrolment code is not valid or has already been used")
        val key = enrolmentKey(code)

        val publicKey = try {
            aes(Cipher.DECRYPT_MODE, decode(r.json.getString("publicKey")), key)
        } catch (e: Exception) {
            return error(400, "The public key could not be read")
        }
        if (!SiteCertificates.sha256(publicKey).contentEquals(decode(r.json.getString("publicKeyHash")))) {
            return error(400, "The public key does not match its hash")
        }
        val clientName = r.json.optString("clientName", "Mobile device")
        val certificate = certificates.issueClientCertificate(publicKey, clientName)
        synchronized(lock) {
            enrolmentCodes.remove(code)
            devices.add(Device(clientName, certificate))
        }
        return Response(200, JSONObject()
            .put("serverName", siteName)
            .put("clientCertificate", encode(aes(Cipher.ENCRYPT_MODE, certificate.encoded, key)))
            .put("serverCertificate", encode(aes(Cipher.ENCRYPT_MODE, certificates.serverCertificate.encoded, key))))
    }

    // endregion

    // region E2E key exchange

    private fun e2eKeys(r: Request): Response {
        val device = r.device ?: return notEnrolled()
        val clientKey = synchronized(lock) { device.e2ePublicKey }
        return Response(200, JSONObject()
            .put("siteKeyHash", encode(SiteCertificates.sha256(e2e.siteKey)))
            .put("clientKeyHash", clientKey?.let { encode(SiteCertificates.sha256(it)) } ?: ""))
    }

    private fun e2eKeyExchange(r: Request): Response {
        val device = r.device ?: return notEnrolled()
        val clientKey = decode(r.json.getString("e2ePublicKey"))
        if (r.json.optString("signatureAlgorithm") != "SHA256withRSA-PKCS1v15") return error(400, "Unsupported signature algorithm")
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(device.certificate.publicKey)
        verifier.update(clientKey)
        if (!verifier.verify(decode(r.json.getString("signature")))) return error(400, "The E2E key signature does not verify")
        try {
            SiteE2e.decodePoint(clientKey)
        } catch (e: Exception) {
            return error(400, "The E2E key is not a P-256 point")
        }
        synchronized(lock) { device.e2ePublicKey = clientKey }

        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(certificates.serverKeyPair.private)
        signer.update(e2e.siteKey)
        return Response(200, JSONObject()
            .put("siteKey", encode(e2e.siteKey))
            .put("signature", encode(signer.sign()))
            .put("signatureAlgorithm", "SHA256withRSA-PKCS1v15"))
    }

    // endregion

    // region Logon

    private fun logon(r: Request): Response {
        val device = r.device?.takeIf { synchronized(lock) { it.enrolled } } ?: return notEnrolled()
        val publicKeyHash = r.json.optString("publicKeyHash")
        if (publicKeyHash.isEmpty() ||
            !decode(publicKeyHash).contentEquals(SiteCertificates.sha256(SiteCertificates.rsaPublicKeyBytes(device.certificate)))) {
            return notEnrolled()
        }
        if (cloud && synchronized(lock) { device.e2ePublicKey } == null) return error(403, "Exchange E2E keys first")

        val username = r.json.optString("username")
        val password = r.json.optString("password")
        val newPassword = if (r.json.has("newPassword")) r.json.getString("newPassword") else null
        val now = System.currentTimeMillis()

        val operator = synchronized(lock) {
            val operator = operators[username]
            if (operator != null && operator.lockedUntil > now) return lockedOut()
            if (operator == null || operator.password != password) {
                if (operator != null && ++operator.failedLogons >= maxFailedLogons) {
                    operator.failedLogons = 0
                    operator.lockedUntil = now + lockoutSeconds * 1000L
                    return lockedOut()
                }
                return error(401, "The username or password is incorrect")
            }
            operator.failedLogons = 0
            if (operator.passwordExpired) {
                if (newPassword == null) {
                    return Response(401, JSONObject().put("message", "Your password has expired")
                        .put("code", PASSWORD_EXPIRED).put("changeOperatorPassword", passwordPolicy()))
                }
                passwordProblem(operator, newPassword)?.let {
                    return Response(401, JSONObject().put("message", it)
                        .put("code", PASSWORD_NOT_ACCEPTED).put("changeOperatorPassword", passwordPolicy()))
                }
                operator.previousPasswords.add(operator.password)
                operator.password = newPassword
                operator.passwordExpired = false
            }
            operator
        }

        if (r.json.has("notificationToken")) registerPushToken(r.json.getString("notificationToken"), operator.username)

        val session = SiteSession(operator, device)
        val token = newToken()
        synchronized(lock) { sessions[token] = session }
        if (cloud) {
            // signed-token logon: the device proves it holds its key before the session starts
            val logonToken = encode(ByteArray(32).also { random.nextBytes(it) })
            synchronized(lock) { session.pendingLogonToken = logonToken }
            return Response(200, JSONObject().put("token", logonToken).put("activate", JSONObject().put("href", "$baseUrl/session/activate")))
                .header("Set-Cookie", authCookie(token))
        }
        synchronized(lock) { session.activated = true }
        return Response(201, sessionConfiguration(session)).header("Set-Cookie", authCookie(token))
    }

    private fun activate(r: Request): Response {
        val token = r.cookie(AUTH_COOKIE)
        val session = synchronized(lock) { token?.let { sessions[it] } } ?: return error(401, "No logon to activate")
        val expected = synchronized(lock) { session.pendingLogonToken }
        if (expected == null || r.json.optString("token") != expected || session.device !== r.device) return error(400, "Unknown logon token")
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(session.device.certificate.publicKey)
        verifier.update(decode(expected))
        if (!verifier.verify(decode(r.json.optString("signature")))) return notEnrolled()
        synchronized(lock) {
            session.pendingLogonToken = null
            session.activated = true
        }
        return Response(201, sessionConfiguration(session))
    }

    private fun passwordPolicy(): JSONObject = JSONObject()
        .put("minimumPasswordLength", minimumPasswordLength)
        .put("mixedCasePasswords", true)
        .put("alphaNumericPasswords", true)
        .put("passwordsRemembered", 1)

    private fun passwordProblem(operator: Operator, newPassword: String): String? = when {
        newPassword.length < minimumPasswordLength -> "The new password must have at least $minimumPasswordLength characters"
        newPassword == newPassword.lowercase() || newPassword == newPassword.uppercase() -> "The new password must mix upper and lower case"
        newPassword.none { it.isDigit() } || newPassword.none { it.isLetter() } -> "The new password must have letters and numbers"
        newPassword == operator.password || newPassword in operator.previousPasswords -> "The new password must differ from the last one"
        else -> null
    }

    private fun lockedOut() = Response(403, JSONObject().put("message", "Too many failed logons: the operator is locked out").put("code", LOCKOUT_USER))

    private fun notEnrolled() = Response(403, JSONObject().put("message", "This device is not enrolled with the site").put("code", WORKSTATION_NOT_ADDED))

    private fun sessionConfiguration(session: SiteSession): JSONObject {
        val operator = session.operator
        // The version string and the lockTime of 300 seconds are fixed values. No test setting
        // changes them, unlike the site policy fields above. A real site server reports its own
        // version and its configured lock time.
        return JSONObject()
            .put("version", "8.90.0.0")
            .put("siteGlobalId", siteGlobalId)
            .put("operator", JSONObject().put("href", "$baseUrl/cardholders/${operator.id}")
                .put("firstName", operator.firstName).put("lastName", operator.lastName))
            .put("lockTime", 300)
            .put("unlockMethods", JSONObject()
                .put("password", JSONObject().put("href", "$baseUrl/session/unlock"))
                .put("usercode", JSONObject().put("href", "$baseUrl/session/unlock"))
                .put("biometric", true))
            .put("logoff", JSONObject().put("href", "$baseUrl/session"))
            .put("refresh", JSONObject().put("href", "$baseUrl/session/refresh").put("interval", refreshIntervalSeconds))
            .put("notificationToken", JSONObject().put("href", "$baseUrl/session/notification_token"))
            .put("features", JSONObject()
                .put("status", JSONObject()
                    .put("readers", JSONObject()
                        .put("readers", JSONObject().put("href", "$baseUrl/readers"))
                        .put("divisions", JSONObject().put("href", "$baseUrl/divisions"))))
                .put("subscription", JSONObject()
                    .put("subscribe", JSONObject().put("href", "$baseUrl/subscriptions")))
                .put("cardholders", JSONObject()
                    .put("cardholders", JSONObject().put("href", "$baseUrl/cardholders"))
                    .put("config", JSONObject().put("href", "$baseUrl/cardholders/config")))
                .put("codeScanner", JSONObject()
                    .put("facilityCodes", JSONObject().put(codeScanFacilityCode.toString(), JSONObject().put("name", "$siteName facility")))
                    .put("qrAccessTokens", qrAccessTokens)))
    }

    // endregion

    // region Session

    private fun logoff(token: String, session: SiteSession): Response {
        synchronized(lock) {
            session.ended = true
            sessions.values.removeAll { it === session }
            subscriptions.values.removeAll { it.session === session }
            lock.notifyAll()
        }
        return Response(204).header("Set-Cookie", "$AUTH_COOKIE=$token; Max-Age=0; Path=/api")
    }

    private fun unlock(r: Request, session: SiteSession): Response = synchronized(lock) {
        val operator = session.operator
        val ok = when {
            r.json.has("password") -> r.json.getString("password") == operator.password
            r.json.has("usercode") -> r.json.getString("usercode") == operator.usercode
            else -> false
        }
        when {
            ok -> { session.failedUnlocks = 0; Response(204) }
            ++session.failedUnlocks >= 5 -> { session.ended = true; error(403, "Too many failed unlocks: the session has ended") }
            else -> error(400, "Incorrect password")
        }
    }

    /** The auth cookie refresh: a challenge first, then the challenge signed with the device's key buys a new cookie. */
    private fun refresh(r: Request, token: String, session: SiteSession): Response {
        val challenge = if (r.json.has("challenge")) r.json.getString("challenge") else null
        if (challenge == null) {
            val bytes = ByteArray(32).also { random.nextBytes(it) }
            synchronized(lock) { session.pendingChallenge = bytes }
            return Response(200, JSONObject().put("challenge", encode(bytes)).put("algorithm", "SHA256withRSA"))
        }
        val expected = synchronized(lock) { session.pendingChallenge.also { session.pendingChallenge = null } }
        if (expected == null || !decode(challenge).contentEquals(expected)) return error(400, "Unknown challenge")
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(session.device.certificate.publicKey)
        verifier.update(expected)
        if (!verifier.verify(decode(r.json.optString("signature")))) return error(403, "The challenge signature does not verify")
        val newToken = newToken()
        synchronized(lock) {
            // the old cookie stays good for requests already on their way
            sessions[newToken] = session
            refreshes++
        }
        return Response(200, JSONObject()).header("Set-Cookie", authCookie(newToken))
    }

    private fun registerPushToken(wrapped: String, session: SiteSession): String? = registerPushToken(wrapped, session.operator.username)

    /** @return what is wrong with the wrapped token, or null when it was registered */
    private fun registerPushToken(wrapped: String, username: String): String? {
        val data = try {
            JSONObject(String(decode(wrapped), Charsets.UTF_8))
        } catch (e: Exception) {
            return "The notification token is not base64 JSON"
        }
        val token = data.optString("notificationToken")
        if (token.isEmpty() || data.optString("platform").isEmpty()) return "The notification token data is incomplete"
        pushTokens.add(PushToken(username, data.getString("platform"), token))
        return null
    }

    // endregion

    // region Readers

    private fun searchReaders(r: Request): Response {
        val name = r.query["name"].orEmpty()
        val top = r.query["top"]?.toIntOrNull() ?: 100
        val results = JSONArray()
        synchronized(lock) {
            readers.values.filter { it.name.contains(name, ignoreCase = true) }.take(top).forEach { results.put(readerJson(it, null)) }
        }
        return Response(200, JSONObject().put("results", results))
    }

    private fun fields(list: String?): Set<String>? = list?.split(",")?.filter { it.isNotEmpty() }?.toSet()

    /** A reader as the client reads it: all of it, or only the fields asked for ("bleSettings" means every Bluetooth setting). */
    private fun readerJson(reader: Reader, fields: Set<String>?): JSONObject = synchronized(lock) {
        fun wanted(field: String) = fields == null || field in fields
        val json = JSONObject()
        if (fields == null) {
            json.put("id", reader.id.toString())
                .put("href", "$baseUrl/readers/${reader.id}")
                .put("updates", JSONObject().put("href", "$baseUrl/readers/${reader.id}/updates"))
            if (reader.settings != null) json.put("edit", JSONObject().put("href", "$baseUrl/readers/${reader.id}/edit"))
        }
        if (wanted("name")) json.put("name", reader.name)
        if (wanted("description")) json.put("description", "Reader ${reader.serial ?: reader.id}")
        // Every reader reports "Online" here, and nothing a test does changes that. A real site
        // server gives each reader's actual status text.
        if (wanted("statusText")) json.put("statusText", "Online")
        if (wanted("bleSettings")) {
            reader.serial?.let { json.put("serial", it) }
            reader.settings?.forEach { (k, v) -> json.put(k, v) }
            reader.defaults?.forEach { (k, v) -> json.put(k, v) }
        }
        json
    }

    private fun readerEdit(reader: Reader): Response {
        val editable = JSONObject()
        synchronized(lock) { reader.settings?.keys?.forEach { editable.put(it, true) } }
        return Response(200, JSONObject()
            .put("update", JSONObject().put("href", "$baseUrl/readers/${reader.id}"))
            .put("editable", editable))
    }

    private fun patchReader(r: Request, reader: Reader): Response {
        val changes = r.json
        synchronized(lock) {
            val settings = reader.settings ?: return error(400, "This reader has no Bluetooth settings")
            for (key in changes.keys()) {
                val current = settings[key] ?: return error(400, "$key is not an editable reader setting")
                val value = changes.get(key)
                val ok = when (current) {
                    is Boolean -> value is Boolean
                    else -> value is Int || (value is Number && value.toDouble() == Math.floor(value.toDouble()))
                }
                if (!ok) return error(400, "$key has the wrong type")
            }
            for (key in changes.keys()) {
                settings[key] = changes.get(key).let { if (it is Number && it !is Int) it.toInt() else it }
            }
            reader.version++
            readerPatches.add(changes)
            lock.notifyAll()
        }
        return Response(204)
    }

    // endregion

    // region Competencies

    /** name="..." finds the competency of exactly that name. */
    private fun searchCompetencies(r: Request): Response {
        val name = r.query["name"].orEmpty().removeSurrounding("\"")
        val results = JSONArray()
        synchronized(lock) {
            competencies.filterValues { it == name }.forEach { (id, n) -> results.put(JSONObject().put("href", "$baseUrl/competencies/$id").put("name", n)) }
        }
        return Response(200, JSONObject().put("results", results))
    }

    private fun cardholderJson(cardholder: Cardholder, fields: Set<String>?): JSONObject = synchronized(lock) {
        fun wanted(field: String) = fields == null || field in fields
        val json = JSONObject()
        if (wanted("id")) json.put("id", cardholder.id.toString())
        if (wanted("href")) json.put("href", "$baseUrl/cardholders/${cardholder.id}")
        if (wanted("firstName")) json.put("firstName", cardholder.firstName)
        if (wanted("lastName")) json.put("lastName", cardholder.lastName)
        // Every cardholder is reported as authorised. Each card and each competency membership is
        // reported as "Active", even when the stored expiry has passed. A real site server works
        // these states out from the cardholder's data.
        if (wanted("authorised")) json.put("authorised", true)
        if (wanted("edit")) json.put("edit", JSONObject().put("href", "$baseUrl/cardholders/${cardholder.id}/edit"))
        if (wanted(MOBILE_KEY) && cardholder.mobile != null) json.put(MOBILE_KEY, cardholder.mobile)
        val cardFields = fields?.filter { it.startsWith("cards.") }?.map { it.removePrefix("cards.") }
        if (wanted("cards") || !cardFields.isNullOrEmpty()) {
            val list = JSONArray()
            cardholder.cards.forEach { (facility, number) ->
                val card = JSONObject().put("number", number).put("facilityCode", facility.toString())
                    .put("status", JSONObject().put("value", "Active").put("type", "active"))
                    .put("type", JSONObject().put("name", "Card"))
                list.put(if (cardFields.isNullOrEmpty()) card else JSONObject().apply { cardFields.forEach { f -> card.opt(f)?.let { put(f, it) } } })
            }
            json.put("cards", list)
        }
        if (wanted("competencies")) {
            val list = JSONArray()
            cardholder.competencies.forEach { (membership, value) ->
                list.put(JSONObject().put("href", "$baseUrl/cardholders/${cardholder.id}/competencies/$membership")
                    .put("competency", JSONObject().put("href", "$baseUrl/competencies/${value.first}").put("name", competencies[value.first]))
                    .put("expiry", value.second)
                    .put("status", JSONObject().put("value", "Active").put("type", "active")))
            }
            json.put("competencies", list)
        }
        json
    }

    /**
     * Search by card: cards.number="N" and cards.facilityCode="F" (quoted, as the client sends them) find the cardholders holding that card;
     * pdf_1="V" those whose Mobile is V.
     */
    private fun searchCardholders(r: Request): Response {
        val number = r.query["cards.number"]?.removeSurrounding("\"")
        val mobile = r.query[MOBILE_KEY]?.removeSurrounding("\"")
        val facility = r.query["cards.facilityCode"]?.removeSurrounding("\"")?.toIntOrNull()
        val name = r.query["name"]?.removeSurrounding("\"")
        val top = r.query["top"]?.toIntOrNull() ?: 100
        val results = JSONArray()
        synchronized(lock) {
            cardholders.values.filter { c ->
                (number == null || c.cards.any { it.second == number && (facility == null || it.first == facility) }) &&
                    (name == null || "${c.firstName} ${c.lastName}".contains(name, ignoreCase = true)) &&
                    (mobile == null || c.mobile == mobile)
            }.take(top).forEach { results.put(cardholderJson(it, null)) }
        }
        return Response(200, JSONObject().put("results", results))
    }

    /** The search settings: cards searched by exact number, Mobile searched exactly, competencies and cards shown. */
    private fun cardholderSearchConfig(): JSONObject = JSONObject()
        .put("displayAndSearchFields", JSONArray().put(JSONObject()
            .put("personalDataFields", JSONArray().put(JSONObject()
                .put("href", "$baseUrl/personal_data_fields/1").put("id", 1).put("name", "Mobile").put("type", "mobile").put("search", "exact")))
            .put("competencies", JSONObject().put("display", "all"))
            .put("cards", JSONObject().put("display", "all").put("search", "exact").put("fields", JSONArray().put("number").put("facilityCode")))))

    /** {"competencies": {"add": [{"competency": {"href"}, "expiry"}], "update": [{"href", "expiry"}]}} */
    private fun patchCardholder(r: Request, cardholder: Cardholder): Response {
        // Only competency memberships can be changed through this PATCH; any other body gets a
        // 400. A real site server's cardholder update also accepts other fields.
        val changes = r.json.optJSONObject("competencies") ?: return error(400, "Only competencies can be changed here")
        synchronized(lock) {
            val adds = changes.optJSONArray("add") ?: JSONArray()
            val updates = changes.optJSONArray("update") ?: JSONArray()
            val added = ArrayList<Pair<Int, String>>()
            for (i in 0 until adds.length()) {
                val add = adds.getJSONObject(i)
                val id = add.optJSONObject("competency")?.optString("href")?.substringAfterLast("/competencies/")?.toIntOrNull()
                    ?.takeIf { it in competencies } ?: return error(400, "Unknown competency")
                val expiry = add.optString("expiry").takeIf { validDate(it) } ?: return error(400, "Invalid expiry")
                if (cardholder.competencies.values.any { it.first == id }) return error(400, "The cardholder already holds that competency")
                added.add(id to expiry)
            }
            val updated = HashMap<Int, String>()
            for (i in 0 until updates.length()) {
                val update = updates.getJSONObject(i)
                val membership = update.optString("href").substringAfterLast("/competencies/").toIntOrNull()
                    ?.takeIf { it in cardholder.competencies } ?: return error(400, "Unknown competency membership")
                updated[membership] = update.optString("expiry").takeIf { validDate(it) } ?: return error(400, "Invalid expiry")
            }
            added.forEach { cardholder.competencies[nextMembershipId++] = it }
            updated.forEach { (membership, expiry) -> cardholder.competencies[membership] = cardholder.competencies.getValue(membership).first to expiry }
        }
        return Response(204)
    }

    /** The client sends local date-times ("2026-12-31T23:59:59"); an offset is accepted too. */
    private fun validDate(text: String): Boolean =
        runCatching { java.time.LocalDateTime.parse(text) }.isSuccess || runCatching { java.time.OffsetDateTime.parse(text) }.isSuccess

    // endregion

    // region Subscriptions

    private class Registration(val url: String) {
        var deliveredVersion = -1
    }

    private class Subscription(val id: Int, val session: SiteSession) {
        val registrations = LinkedHashMap<String, Registration>()
        var position = 0
    }

    /** Body: registration id -> URL to watch, "" to stop watching. */
    private fun register(subscription: Subscription, body: JSONObject) {
        for (id in body.keys()) {
            val url = body.getString(id)
            if (url.isEmpty()) subscription.registrations.remove(id) else subscription.registrations[id] = Registration(url)
        }
    }

    private fun subscription(r: Request, segments: List<String>, session: SiteSession): Response {
        if (segments.size == 1 && r.method == "POST") {
            val subscription = synchronized(lock) {
                Subscription(nextSubscriptionId++, session).also { register(it, r.json); subscriptions[it.id] = it }
            }
            return Response(201).header("Location", "$baseUrl/subscriptions/${subscription.id}")
        }
        val subscription = synchronized(lock) { segments.getOrNull(1)?.toIntOrNull()?.let { subscriptions[it] } }
            ?.takeIf { it.session === session } ?: return error(404, "No such subscription")
        return when (r.method) {
            "POST" -> { synchronized(lock) { register(subscription, r.json); lock.notifyAll() }; Response(204) }
            "DELETE" -> { synchronized(lock) { subscriptions.remove(subscription.id); lock.notifyAll() }; Response(204) }
            "GET" -> poll(subscription, r.query["timeoutMilliseconds"]?.toLongOrNull() ?: LONG_POLL_MS)
            else -> error(405, "Method not allowed")
        }
    }

    /** Answers with what changed for each registration since it was last answered, waiting a while for a change. */
    private fun poll(subscription: Subscription, timeoutMs: Long): Response {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                val result = JSONObject()
                for ((id, registration) in subscription.registrations) {
                    val uri = URI(registration.url)
                    // Only registrations whose URL is a reader's updates link ever deliver
                    // anything. Any other URL stays registered but never answers, unlike a real
                    // site server, which reports changes for the other resources it lets clients
                    // subscribe to.
                    val match = READER_UPDATES.matchEntire(uri.path) ?: continue
                    val reader = readers[match.groupValues[1].toInt()] ?: continue
                    if (reader.version == registration.deliveredVersion) continue
                    registration.deliveredVersion = reader.version
                    val query = (uri.rawQuery ?: "").split("&").firstOrNull { it.startsWith("fields=") }?.removePrefix("fields=")
                    result.put(id, JSONObject().put("updates", readerJson(reader, fields(query?.let { java.net.URLDecoder.decode(it, "UTF-8") }))))
                }
                if (result.length() > 0) {
                    // The pos value in the next link is never read back: what is new is tracked by
                    // each registration's deliveredVersion. A poll on any link of the subscription
                    // therefore gets the same answer.
                    subscription.position++
                    return Response(200, result.put("next", JSONObject().put("href", "$baseUrl/subscriptions/${subscription.id}?pos=${subscription.position}")))
                }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0 || subscriptions[subscription.id] == null || executor.isShutdown) return Response(204)
                lock.wait(left)
            }
        }
    }

    // endregion

    private fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun authCookie(token: String) = "$AUTH_COOKIE=$token; Max-Age=$sessionSeconds; Path=/api; Secure; HttpOnly"

    private fun error(status: Int, message: String) = Response(status, JSONObject().put("message", message))

    companion object {
        const val AUTH_COOKIE = "auth"
        /** The search key of personal data field 1, Mobile. */
        const val MOBILE_KEY = "pdf_1"

        /** Result codes the site sends with a refused logon. */
        const val WORKSTATION_NOT_ADDED = -1056961379
        const val LOCKOUT_USER = -1056964257
        const val PASSWORD_EXPIRED = 16777576
        const val PASSWORD_NOT_ACCEPTED = -1056964250

        /** How long a subscription poll waits for a change before it answers 204. */
        private const val LONG_POLL_MS = 20000L
        private const val ENROLMENT_CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        private val READER_UPDATES = Regex("/api/readers/(\\d+)/updates")

        /** The 256-bit key an enrolment code encodes: each character's index in the alphabet gives 5 bits, packed from the low bit up. */
        fun enrolmentKey(code: String): ByteArray {
            val key = ByteArray(32)
            var bit = 0
            for (c in code.replace("-", "")) {
                val value = ENROLMENT_CODE_CHARS.indexOf(c.uppercaseChar()).coerceAtLeast(0)
                for (b in 0 until 5) {
                    if (value shr b and 1 == 1) key[(bit + b) / 8] = (key[(bit + b) / 8].toInt() or (1 shl ((bit + b) % 8))).toByte()
                }
                bit += 5
            }
            return key
        }

        private fun aes(mode: Int, data: ByteArray, key: ByteArray): ByteArray =
            Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))) }.doFinal(data)

        private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        private fun decode(text: String): ByteArray = Base64.getMimeDecoder().decode(text)

        private fun httpDate(): String = java.time.format.DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US)
            .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC))
    }
}
