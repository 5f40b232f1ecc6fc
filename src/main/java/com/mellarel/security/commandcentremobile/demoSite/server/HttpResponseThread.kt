/*
 * Serves one HTTP request per accepted socket on its own thread, looking up a controller by verb
 * and route, invoking it by reflection and writing a raw HTTP/1.1 reply to the socket. The
 * constructor sets socket options. run() then parses the request, resolves the route through
 * getRoutedController and instantiates the controller. It calls either the named method or the
 * response block. Synchronous results are written at once, while asynchronous ones wait for the
 * response observable or a timer, whichever fires first. The socket is closed on every path that
 * returns from run.
 */
package com.mellarel.security.commandcentremobile.demoSite.server

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.ApiController
import com.mellarel.security.commandcentremobile.demoSite.controllers.SubscriptionsController
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.net.Socket
import java.net.SocketException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair
import kotlin.TypeCastException
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Subscription
import rx.functions.Action1

@Suppress("UNCHECKED_CAST")
class HttpResponseThread(
        private val mRoutes: Map<String, Map<String, RoutedController<*>>>,
        private val mSocket: Socket) : Thread() {

    /**
     * Pairs a matched controller with the name/value pairs captured from the route; parameters
     * stay null for an exact route match.
     */
    class ControllerRouteInfo<T : ApiController>(
            var controller: RoutedController<T>? = null,
            var parameters: List<Pair<String, String>>? = null)

    init {
        try {
            // A stalled client can block reading the request for at most 5 seconds; the resulting
            // timeout is an IOException, which run catches before closing the socket.
            mSocket.soTimeout = 5000 // milliseconds, 5s
            mSocket.keepAlive = false
        } catch (e: SocketException) {
            LOG.error("can't set timeout or keepalive on accepted socket; This may lead to a slow memory leak in demo site alarms and status monitoring", e)
        }
        name = "HttpResponseThread"
    }

    override fun run() {
        val response = RouteResponse()

        try {
            val request = RouteRequest(mSocket)
            LOG.info(request.toString() + " | " + mSocket.inetAddress.toString())

            val underlyingOutputStream = mSocket.getOutputStream()
            val writer = PrintWriter(underlyingOutputStream, true)

            // An invalid request gets the same bare 404 as a route with no controller.
            val routedController = if (request.isValid) getRoutedController(request) else null

            if (routedController == null) {
                // @todo: write error response
                writer.print("HTTP/1.1 404\r\n")
                writer.flush()
                closeSocket()
                return
            }
            // Throws if the route info carries no controller.
            val controller: RoutedController<*> = routedController.controller ?: throw TypeCastException("null cannot be cast to non-null type com.mellarel.security.commandcentremobile.demoSite.server.RoutedController<com.mellarel.security.commandcentremobile.demoSite.ApiController>")

            // Apply parameters
            val parameters = routedController.parameters
            // Captured values go into the request's parameter map by name and into this list by
            // position; the list order becomes the argument order for a selector method.
            val params = ArrayList<String>()
            if (parameters != null) {
                for (param in parameters) {
                    request.parameters.put(param.first, param.second)
                    params.add(param.second)
                }
            }

            // The controller class must declare a (RouteRequest, RouteResponse) constructor. Any
            // failure in construction or invocation is rethrown as FatalError.
            val result: Any? = try {
                val controllerInstance = controller.controllerClass
                        .getDeclaredConstructor(RouteRequest::class.java, RouteResponse::class.java)
                        .newInstance(request, response) as ApiController
                if (!Util.isNullOrEmpty(controller.selector)) {
                    acquireMethodAndInvoke(controller, controllerInstance, params)
                } else {
                    controller.responseBlock.invoke(controllerInstance, request.parameters)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // @todo: write error response
                throw FatalError(e.localizedMessage, e)
            }

            if (response.isAsynchronous) {
                // Asynchronous response (waits for an event)
                val finished = AtomicBoolean(false)
                // Stays null if the observable emits during subscribe; the timer is still started
                // afterwards, but its callback returns at once because finished is already true.
                var cleanupTimerSubscription: Subscription? = null
                val responseSubscription = response.asObservable()
                        .subscribe(object : Action1<Any> {
                            override fun call(result: Any?) {
                                // The compare-and-set lets only the first of the reply or the
                                // timeout act, so the socket is written and closed once.
                                if (!finished.compareAndSet(false, true)) return
                                cleanupTimerSubscription?.unsubscribe()
                                writeResponseOutput(result, response, writer, underlyingOutputStream)
                                closeSocket()
                            }

                        })
                cleanupTimerSubscription = Observable.timer(RESPONSE_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                        .subscribe(object : Action1<Long> {
                            override fun call(aLong: Long?) {
                                // On timeout, nothing is written; the reply subscription is
                                // dropped and the response abandoned before the socket closes.
                                if (!finished.compareAndSet(false, true)) return
                                responseSubscription.unsubscribe()
                                response.abandon()
                                closeSocket()
                            }

                        })
            } else {
                // Synchronous response
                response.inferStatusCodeForResult(result)
                writeResponseOutput(result, response, writer, underlyingOutputStream)
                closeSocket()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            closeSocket()
        }
    }

    /**
     * getMethod finds only public methods whose signature matches the selector and parameterTypes.
     * The captured strings are passed positionally, so their count must equal the declared
     * parameter count.
     */
    private fun acquireMethodAndInvoke(controller: RoutedController<*>, controllerInstance: ApiController, parameters: ArrayList<String>): Any? {
        val method = controller.controllerClass.getMethod(controller.selector, *controller.parameterTypes)
        Util.Assert(method != null)

        return if (method != null) {
            method.invoke(controllerInstance, *parameters.toTypedArray())
        } else {
            null
        }
    }

    /**
     * Returns null when the verb has no routes or no route matches, which run answers with 404.
     */
    private fun getRoutedController(request: RouteRequest): ControllerRouteInfo<*>? {
        // A verb with no routes produces a 404.
        val routesForVerb = mRoutes[request.verb] ?: return null

        // The exact lookup uses the raw route string as the key, e.g. "/status" hits the entry
        // keyed "/status" without any pattern matching.
        val exactMatch = routesForVerb[request.route]
        if (exactMatch != null) {
            return ControllerRouteInfo(exactMatch)
        }

        // The first non-exact controller whose match returns non-null wins, so the result depends
        // on the map's iteration order when several patterns could match.
        for ((_, controller) in routesForVerb) {
            if (controller.isExactRoute) {
                continue
                // we've already looked for an exact route match, so we shouldn't
                // attempt to match that now
            }
            val matched = controller.match(request.route)
            if (matched != null) {
                return ControllerRouteInfo(controller, matched)
            }
        }
        return null
    }

    /**
     * Only 200, 500 and 404 get a reason phrase; any other code repeats the number, e.g. 201 gives
     * "HTTP/1.1 201 201".
     */
    private fun stringFromStatusCode(statusCode: Int): String {
        when (statusCode) {
            200 -> return "OK"
            500 -> return "Internal Server Error"
            404 -> return "Not Found"
            else -> return statusCode.toString()
        }
    }

    private fun writeResponseOutput(response: Any?, routeResponse: RouteResponse, writer: PrintWriter, underlyingOutputStream: OutputStream) {
        val statusCode = routeResponse.statusCode.code
        writer.print("HTTP/1.1 $statusCode ")
        writer.print(stringFromStatusCode(statusCode))
        writer.print("\r\n")

        val headers = routeResponse.headers
        // Headers are written in the map's key order, each followed by CRLF; Content-Length is
        // added below, after these.
        for (headerName in headers.keys) {
            writer.print("$headerName: ${headers[headerName]}\r\n")
        }

        // A null result becomes an empty string, which ends the headers with no Content-Length and
        // no body.
        var finalResponse = response ?: ""

        // Maps are serialised as JSON objects and collections as JSON arrays, so controllers can
        // return plain Kotlin structures.
        if (finalResponse is JSONObject || finalResponse is JSONArray) {
            finalResponse = finalResponse.toString()
        } else if (finalResponse is Map<*, *>) {
            val jsonObject = JSONObject(finalResponse)
            finalResponse = jsonObject.toString()
        } else if (finalResponse is Collection<*>) {
            val jsonArray = JSONArray(finalResponse)
            finalResponse = jsonArray.toString()
        }

        if (finalResponse is String) {
            if (finalResponse.isNotEmpty()) {
                // Every standalone "null" word becomes "\"\"", including any inside string values.
                // Content-Length is taken after this replacement and counts encoded bytes.
                val responseString = finalResponse.replace(Regex("\\bnull\\b"), "\"\"")
                // Byte counts depend on the platform charset: under UTF-8, "é" adds 2 to the
                // length.
                writer.print("Content-Length: ${responseString.toByteArray(Charset.defaultCharset()).size}\r\n")

                // Empty line to indicate the end of response headers and write body
                writer.print("\r\n")
                // The trailing CRLF is written after the body and is not counted in
                // Content-Length.
                writer.print(responseString + "\r\n")
            } else {
                // Empty line to indicate the end of response headers
                writer.print("\r\n")
            }
            // flush character output stream buffer
            writer.flush()
        } else if (finalResponse is ByteArray) {
            // @todo: we need to push inner workings of this out to ApiController subclasses
            // so that they have responsibility for generating their own files
            writer.print("Content-Length: ${finalResponse.size}\r\n")

            // Empty line to indicate the end of response headers and write body
            writer.print("\r\n")
            // The PrintWriter buffers, so it must be flushed before raw bytes go to the underlying
            // stream or the body could precede the headers.
            writer.flush()

            // append to final response body
            try {
                // Write errors here are only logged; the caller still closes the socket
                // afterwards.
                underlyingOutputStream.write(finalResponse as ByteArray)
                underlyingOutputStream.flush()
            } catch (e: IOException) {
                LOG.error("Error writing to outputStream", e)
            }
        }
    }

    private fun closeSocket() {
        try {
            mSocket.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Five seconds longer than the subscriptions controller's reply delay, so a pending reply
         * normally arrives before the timer abandons it.
         */
        var RESPONSE_TIMEOUT_SECONDS = SubscriptionsController.REPLY_AFTER_SECONDS + 5
            private set

        private val LOG = LoggerFactory.getLogger(HttpResponseThread::class.java)
    }

}
