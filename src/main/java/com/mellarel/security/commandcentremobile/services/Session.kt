package com.mellarel.security.commandcentremobile.services

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap

import com.mellarel.security.commandcentremobile.HttpResponse
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.OperatorInfo
import com.mellarel.security.commandcentremobile.Settings
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.items.Division
import com.mellarel.security.commandcentremobile.login.Server

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

import rx.Observable

/**
 * A session with a Command Centre server.
 * The session holds the ongoing authentication state and is used to retrieve login specific information.
 */
interface Session {
    /**
     * config is null until logon, like configuration below, which is the raw JSON payload.
     * ServiceLocator.hasValidSession treats a null configuration as no valid session.
     */
    val config: SessionConfiguration?

    /**
     * Emits String values. The LOGOFF_* constants below are also plain strings.
     */
    val didLogOff: Observable<String>

    /**
     * Typed as DefaultSession.BasicCookie, so this interface depends on that implementing class.
     */
    val authenticationToken: DefaultSession.BasicCookie?

    /**
     * databaseService and requestQueueService are this session's own instances. The longer logoff
     * overload takes a Database and RequestQueue explicitly instead.
     */
    val databaseService: Database

    val requestQueueService: RequestQueue

    val monitoredItemsService: MonitoredItemsService

    val alarmsService: AlarmsService

    val subscriptionService: ServerSubscription

    val settingsService: Settings

    val searchService: SearchService

    /**
     * Used to perform tagboard requests
     */
    val tagboardService: TagboardService

    /**
     * Flag to indicate if user is logged into a demo site.
     */
    val isConnectedToDemoSite: Boolean

    /**
     * Application configuration JSON payload available to the user upon successful login.
     */
    val configuration: JSONObject?

    /**
     * Operator info for the currently logged on user.
     */
    var operator: OperatorInfo?

    /**
     * The lock time for the logged on user.
     */
    var lockTime: Int

    /**
     * Url that this operator is unlocking with
     */
    var linkUnlockWithUsercode: Link?

    /**
     * Url that this operator is unlocking with a password
     */
    var linkUnlockWithPassword: Link?

    /**
     * A property that is set at successful logon when a biometric unlock option is selected.
     * This can be used to perform an app unlock that verifies biometrics secret key.
     */
    val isUnlockableWithBiometrics: Boolean

    /**
     * The url to use when a refresh token request is required.
     */
    var refreshTokenLink: Link?

    /**
     * Flag used to determine whether barcode scanning should be enabled based on site configuration
     */
    val isBarcodeScanningEnabled: Boolean

    /**
     * Flag used to determine whether grabba scanning should be enabled based on site configuration
     */
    val isGrabbaScanningEnabled: Boolean

    /**
     * Flag used to determine if QR code access token scanning should be enabled based on site configuration
     */
    val isQrCodeAccessTokenScanningEnabled: Boolean

    /**
     * True if mobile notifications have been enabled for this site
     */
    fun areMobileNotificationsEnabled(): Boolean

    /**
     * This is the only write path declared here for the biometric unlock choice.
     * isUnlockableWithBiometrics is read-only on the interface.
     */
    fun setUnlockAllowsBiometric(allows: Boolean)

    /**
     * Instantiate a new CardReaderService for this session
     *
     * @param activity The activity with permission to use NFC, barcode, and grabba scanning
     * @return The card reader service
     */
    fun createCardReaderService(activity: Activity): CardReaderService

    /**
     * The facility code to be used when scanning QR codes
     */
    fun codeScanFacilityCode(): Int?

    /**
     * Constructs the absolute URL for the given feature according the Server's configuration
     *
     * @param feature    The name of the feature
     * @param subfeature A sub-feature of the features, can be an empty string
     * @return The URL
     */
    fun urlForFeature(feature: String, subfeature: String): URL?

    /**
     * Performs a request
     *
     * @param url                     The URL to access
     * @param httpMethod              The HTTP method used to access the URL
     * @param optionalBody            The JSON body to post (can be null)
     * @param additionalHttpHeaders   Additional headers as key/value pairs on top of those added by the application
     * @param flags                   Flags to modify the behaviour of this request
     * @param connectTimeoutMs        The timeout to connect to the URL
     * @param readTimeoutMs           The timeout for a read from the URL
     * @return An observable that notifies on request result
     */
    fun threadRequest(
            url: URL, httpMethod: String, optionalBody: JSONObject?,
            additionalHttpHeaders: Map<String, String>?,
            flags: Int, connectTimeoutMs: Int, readTimeoutMs: Int
    ): Observable<JsonHttpResponse>

    /**
     * Performs a request
     *
     * @param url                     The URL to access
     * @param httpMethod              The HTTP method used to access the URL
     * @param body                    The JSON body to post (can be null)
     * @param additionalHttpHeaders   Additional headers as key/value pairs on top of those added by the application
     * @param flags                   Flags to modify the behaviour of this request
     * @return An observable that notifies on request result
     */
    fun request(url: URL, httpMethod: String, body: JSONObject?,
                additionalHttpHeaders: Map<String, String>?, flags: Int): Observable<JsonHttpResponse>

    /**
     * Performs a request
     *
     * @param url                     The URL to access
     * @param httpMethod              The HTTP method used to access the URL
     * @param body                    The JSON body to post (can be null)
     * @param additionalHttpHeaders   Additional headers as key/value pairs on top of those added by the application
     * @param flags                   Flags to modify the behaviour of this request
     * @param connectTimeoutMs        The timeout to connect to the URL
     * @param readTimeoutMs           The timeout for a read from the URL
     * @return An observable that notifies on request result
     */
    fun request(url: URL, httpMethod: String, body: JSONObject?,
                additionalHttpHeaders: Map<String, String>?, flags: Int,
                connectTimeoutMs: Int, readTimeoutMs: Int): Observable<JsonHttpResponse>

    /**
     * Performs a request
     *
     * @param url        The URL to access
     * @param httpMethod The HTTP method used to access the URL
     * @param body       The JSON body to post (can be null)
     * @return An observable that notifies on request result
     */
    fun request(url: URL, httpMethod: String, body: JSONObject?): Observable<JsonHttpResponse>

    /**
     * Performs a request
     *
     * @param url        The URL to access
     * @param httpMethod The HTTP method used to access the URL
     * @param body       The JSON body to post (can be null)
     * @param flags      Flags to modify the behaviour of this request
     * @return An observable that notifies on request result
     */
    fun request(url: URL, httpMethod: String, body: JSONObject?, flags: Int): Observable<JsonHttpResponse>

    /**
     * Performs a data request
     *
     * @param url                     The URL to access
     * @param httpMethod              The HTTP method used to access the URL
     * @param body                    The HTTP body to post (can be null)
     * @param additionalHttpHeaders   Additional headers as key/value pairs on top of those added by the application
     * @param connectTimeout          The timeout to connect to the URL
     * @param readTimeout             The timeout for a read from the URL
     * @return An observable that notifies on request result
     */
    fun threadDataRequest(url: URL, httpMethod: String, body: ByteArray?,
                          additionalHttpHeaders: Map<String, String>?,
                          connectTimeout: Int, readTimeout: Int): Observable<HttpResponse>

    /**
     * Performs a data request
     *
     * @param url                     The URL to access
     * @param httpMethod              The HTTP method used to access the URL
     * @param optionalBody            The HTTP body to post (can be null)
     * @param optionalAdditionalHttpHeaders   Additional headers as key/value pairs on top of those added by the application
     * @return An observable that notifies on request result
     */
    fun dataRequest(url: URL, httpMethod: String, optionalBody: ByteArray?,
                    optionalAdditionalHttpHeaders: Map<String, String>?): Observable<HttpResponse>

    /**
     * Performs a request to download an image.
     *
     * @param url The image url.
     * @return A bitmap with the image.
     */
    fun requestImage(url: URL): Observable<Bitmap?>

    /**
     * Performs a request to GET information from a server.
     *
     * @param url The URL to access
     * @return An observable that send notification when the response is received
     */
    fun getWithURL(url: URL): Observable<JsonHttpResponse>

    /**
     * Loads cardholder thumbnails from the given URL.
     */
    fun loadCardholderThumbnailsWithURL(url: URL): Observable<Map<String, Bitmap>?>

    /**
     * Loads divisions from the given URL.
     */
    @Throws(JSONException::class)
    fun loadDivisionsWithURL(url: URL): Observable<Map<String, Division>>

    /**
     * Performs a log off request.
     *
     * @param context     Context for the alarm group name.
     * @param userInvoked True if this log off is the result of user input.
     * @param runnable    Invoked after the Log Off request completes.
     */
    fun logoff(context: Context, userInvoked: Boolean, runnable: Runnable?)

    /**
     * Logs off using the given services.
     *
     * @param context     Context for the alarm group name.
     * @param userInvoked True if this log off is the result of user input.
     * @param db          The database service
     * @param rq          The request queue service
     * @param runnable    Invoked after the log off completes.
     */
    fun logoff(context: Context, userInvoked: Boolean, db: Database, rq: RequestQueue, runnable: Runnable?)

    /**
     * Observable version of the log off request.
     * Returns the response asynchronously.
     *
     * @param userInvoked True if this log off is the result of user input.
     */
    fun logOffWithUserInvoked(userInvoked: Boolean): Observable<JsonHttpResponse>

    /**
     * Restores a session using the session's operator
     *
     * @return Restore observable
     */
    fun restore(): Observable<JsonHttpResponse>


    /**
     * Performs a request to log in a user.
     *
     * @param server      The server to authenticate with.
     * @param username    The username to login with.
     * @param password    The password to login with.
     * @param newPassword The new password. Optional.
     */
    fun logon(server: Server, username: String, password: String, newPassword: String?): Observable<JsonHttpResponse>

    /**
     * Performs a request to enrol to a server.
     *
     * @param serverUrl          The url to enrol at.
     * @param clientName         The name of the client.
     * @param encryptedPublicKey The encrypted public key.
     * @param publicKeyHash      The hash of the public key.
     * @param enrolmentKeyHash   The hash of the enrolment key.
     */
    @Throws(MalformedURLException::class)
    fun enrol(serverUrl: String, clientName: String, encryptedPublicKey: ByteArray,
              publicKeyHash: ByteArray, enrolmentKeyHash: ByteArray): Observable<JsonHttpResponse>

    /**
     * The token is sent as a request whose outcome arrives through the returned observable, like
     * the other request methods.
     */
    fun updateNotificationToken(notificationToken: String): Observable<JsonHttpResponse>

    /**
     * Static constants.
     */
    companion object {
        // Both timeouts are in milliseconds: 60000 ms is one minute to connect.
        const val DEFAULT_CONNECT_TIMEOUT_MS = 60000
        // 300000 ms is five minutes for a read.
        const val DEFAULT_READ_TIMEOUT_MS = 300000

        /* GET Method constant */
        const val HTTP_METHOD_GET = "GET"
        /* DELETE Method constant */
        const val HTTP_METHOD_DELETE = "DELETE"
        /* POST Method constant */
        const val HTTP_METHOD_POST = "POST"
        /* PUT Method constant */
        const val HTTP_METHOD_PUT = "PUT"
        /* PATCH Method constant */
        const val HTTP_METHOD_PATCH = "PATCH"

        /** Flag which can be passed to the session request method to indicate that the API
         * request may contain sensitive information  */
        const val REQUEST_SENSITIVE = 1 shl 8

        /** Flag which can be passed to the session request method to indicate that no special
         * flags are needed  */
        const val REQUEST_DEFAULT = 0

        // These are plain string identifiers. Senders and receivers must use the exact text, so
        // changing a value changes which code reacts.
        const val SESSION_OPERATOR_LOGGED_OFF_NOTIFICATION = "gallagher.mobile.session.operatorLoggedOff"
        const val SESSION_RESUME_INACTIVITY_CHECK_NOTIFICATION = "gallagher.mobile.inactivitycheck.resume"

        /* Session Log Off constants */
        const val LOGOFF_SUCCESSFUL = "success"
        // Log-off outcome values are plain strings, so compare them with ==, never by identity.
        const val LOGOFF_DISCONNECTED = "disconnect"
        const val LOGOFF_FAILED = "fail"
        const val LOGOFF_SUCCESSFUL_AUTO = "successAuto"

    }

    /**
     * Compare by code, never by ordinal: ordinals 0 to 8 bear no relation to HTTP values. Statuses
     * outside these nine, such as 302 or 409, have no constant.
     */
    enum class HttpStatusCode constructor(val code: Int) {
        /**
         * -1 is a value no HTTP response carries, so it can stand for having no usable status.
         */
        INVALID(-1),
        OK(200),
        CREATED(201),
        NO_CONTENT(204),
        BAD_REQUEST(400),
        UNAUTHORISED(401),
        FORBIDDEN(403),
        NOT_FOUND(404),
        INTERNAL_SERVER_ERROR(500);
    }

}
