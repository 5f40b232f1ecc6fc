/*
 * Serves each accepted socket as one HTTP exchange on a single worker thread. It parses a
 * RouteRequest, finds a RoutedController by verb and route, and builds the controller class by
 * reflection with the request and a fresh RouteResponse. It then calls either the controller's
 * selector method or its responseBlock. A synchronous result is written and the socket closed at
 * once. An asynchronous RouteResponse is tracked in mPendingResponses until it emits or the
 * timeout fires, and both of those are handled on that same thread; shutdown abandons every
 * tracked response and stops the thread.
 */
package com.mellarel.security.commandcentremobile.demoSite.server

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.ApiController
import com.mellarel.security.commandcentremobile.demoSite.controllers.SubscriptionsController
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class HttpRequestListener(private val mRoutes: Map<String, Map<String, RoutedController<*>>>) {

	companion object {
		/**
		 * The socket is held 5 seconds longer than SubscriptionsController.REPLY_AFTER_SECONDS
		 * before it is closed without a reply.
		 */
		val RESPONSE_TIMEOUT_SECONDS = SubscriptionsController.REPLY_AFTER_SECONDS + 5
		private val LOG: Logger = LoggerFactory.getLogger(HttpRequestListener::class.java)

		private fun closeSocket(socket: Socket) {
			try {
				socket.close()
			} catch (e: IOException) {
				LOG.error("DemoSite: error closing socket", e)
			}
		}
	}

	/**
	 * One thread runs every request, so requests are handled one at a time in arrival order, and
	 * the scheduler below puts asynchronous writes and timeouts on that same thread.
	 */
	private val mExecutor = Executors.newSingleThreadExecutor()
	private val mExecutorScheduler = Schedulers.from(mExecutor)

	/**
	 * One entry per asynchronous response still waiting; removing it abandons that response.
	 * Shutdown abandons them all, so the update subscriptions they hold end with the server.
	 */
	private val mPendingResponses = CompositeSubscription()

	fun accept(socket: Socket) {
		mExecutor.execute {
			val response = RouteResponse()
			var underlyingOutputStream: OutputStream
			try {
				val request = RouteRequest(socket)
				LOG.info(request.toString() + " | " + socket.inetAddress.toString())
				underlyingOutputStream = socket.getOutputStream()
				val writer = PrintWriter(OutputStreamWriter(underlyingOutputStream, Charsets.UTF_8), true)
				// A request whose verb or route is empty counts as unmatched and gets the same
				// bare 404 status line.
				val routedController = if (request.isValid) getRoutedController(request) else null

				if (routedController == null) {
					writer.print("HTTP/1.1 404\r\n")
					writer.flush()
					closeSocket(socket)
					return@execute
				}

				@Suppress("UNCHECKED_CAST")
				val controller = routedController.controller as RoutedController<ApiController>

				val parameters = routedController.parameters
				val paramValues = mutableListOf<String>()

				// Path parameters from a pattern match overwrite query parameters with the same
				// key, and their values are kept in match order as positional arguments for the
				// selector.
				if (parameters != null) {
					for ((paramKey, paramValue) in parameters) {
						request.parameters[paramKey] = paramValue
						paramValues.add(paramValue)
					}
				}

				var apiController: ApiController? = null
				val result: Any?
				try {
					apiController = controller.controllerClass
						.getDeclaredConstructor(RouteRequest::class.java, RouteResponse::class.java)
						.newInstance(request, response) as ApiController
					// A non-empty selector is looked up with parameterTypes and invoked with the
					// path values as strings, so their count must equal the parameter count or
					// invoke throws and the request fails; otherwise responseBlock receives the
					// whole parameter map.
					result = if (!Util.isNullOrEmpty(controller.selector)) {
						controller.controllerClass.getMethod(controller.selector, *controller.parameterTypes)
							.invoke(apiController, *paramValues.toTypedArray())
					} else {
						controller.responseBlock.invoke(apiController, request.parameters)
					}
				} catch (e: Exception) {
					e.printStackTrace()
					// Rethrown as FatalError, which the last handler below logs before closing the socket.
					throw FatalError(e.localizedMessage ?: e.toString(), e)
				}

				// True only when the controller called setWillRespondAsynchronously during its
				// construction or the call above.
				if (response.isAsynchronous) {

					var cleanupTimerSubscription: Subscription? = null
					val pending = Subscriptions.create { response.abandon() }
					mPendingResponses.add(pending)

					// The response subject replays its one value, so a reply sent before this
					// subscription still arrives; observeOn queues the write behind the current
					// task, so cleanupTimerSubscription is already assigned when the write runs.
					val subscription = response.asObservable()
						.observeOn(mExecutorScheduler)
						.subscribe {
							// clean up timeout timer
							cleanupTimerSubscription?.unsubscribe()
							mPendingResponses.remove(pending)

							// write asynchronous response
							writeResponseOutput(it, response, writer, underlyingOutputStream)

							closeSocket(socket)
						}

					// On timeout the pending write is cancelled and removing pending abandons the
					// response, then the socket closes with nothing written.
					cleanupTimerSubscription =
						Observable.timer(RESPONSE_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS, mExecutorScheduler)
							.subscribe {
								subscription.unsubscribe()
								mPendingResponses.remove(pending)
								closeSocket(socket)
							}
				} else {
					// write synchronous response
					response.inferStatusCodeForResult(result)

					writeResponseOutput(result, response, writer, underlyingOutputStream)
					closeSocket(socket)
				}
			} catch (e: IOException) {
				e.printStackTrace()
				closeSocket(socket)
			} catch (e: FatalError) {
				LOG.error("DemoSite: request failed", e)
				closeSocket(socket)
			}
		}
	}

	/**
	 * Abandons every pending response first so their subscriptions end, then interrupts the worker
	 * and drops queued requests.
	 */
	fun shutdown() {
		mPendingResponses.unsubscribe()
		mExecutor.shutdownNow()
	}

	/**
	 * Looks up the routes for the request's verb. An exact route string wins; otherwise the first
	 * non-exact route whose match returns a parameter list, in the map's iteration order, is
	 * chosen. Returns null when nothing matches.
	 */
	private fun getRoutedController(request: RouteRequest): ControllerRouteInfo<*>? {
		// An unknown verb gets a 404, like an unknown route.
		val verbRoutes = mRoutes[request.verb] ?: return null

		val route = request.route

		val directHit = verbRoutes[route]

		if (directHit == null) {

			for ((_, value) in verbRoutes) {

				if (value.isExactRoute) {
					continue
				}

				val parameters = value.match(route)

				if (parameters != null) {
					return ControllerRouteInfo(value, parameters)
				}

			}

			return null
		} else {
			return ControllerRouteInfo(directHit)
		}
	}

	/**
	 * Gives the reason phrase for the status line; codes not listed repeat the number, e.g. 204
	 * gives "HTTP/1.1 204 204".
	 */
	private fun stringFromStatusCode(statusCode: Int): String {

		return when (statusCode) {
			200 -> "OK"
			404 -> "Not Found"
			500 -> "Internal Server Error"
			else -> statusCode.toString()
		}
	}

	private fun writeResponseOutput(
		response: Any?,
		routeResponse: RouteResponse,
		writer: PrintWriter,
		underlyingOutputStream: OutputStream
	) {
		val statusCode = routeResponse.statusCode.code

		writer.print("HTTP/1.1 $statusCode ${stringFromStatusCode(statusCode)}\r\n")

		val headers = routeResponse.headers

		for (key in headers.keys) {
			writer.print("$key: ${headers[key]}\r\n")
		}

		// Maps become a JSON object and collections a JSON array; strings and byte arrays pass
		// through unchanged.
		var data = when (response) {
			null -> ""
			is JSONObject -> response.toString()
			is JSONArray -> response.toString()
			is Map<*,*> -> JSONObject(response).toString()
			is Collection<*> -> JSONArray(response).toString()
			else -> response
		}

		when (data) {
			is String -> {
				if (data.isNotEmpty()) {
					// Replaces every null token outside string values, e.g. {"a":null} becomes {"a":""}.
					// Content-Length counts the UTF-8 bytes after the replacement.
					data = replaceNullTokens(data)
					writer.print("Content-Length: ${data.toByteArray(Charsets.UTF_8).size}\r\n")
					writer.print("\r\n${data}\r\n")
				} else {
					// An empty body just ends the headers, with no Content-Length.
					writer.print("\r\n")
				}

				writer.flush()
			}
			is ByteArray -> {
				// Headers go through the buffered writer, so it is flushed before the raw bytes go
				// to the stream beneath it, which keeps the headers ahead of the body.
				writer.print("Content-Length: ${data.size}\r\n")
				writer.print("\r\n")
				writer.flush()
				try {
					underlyingOutputStream.write(data)
					underlyingOutputStream.flush()
				} catch (e: IOException) {
					LOG.error("Error writing to outputStream", e)
				}
			}
		}
	}

	/**
	 * Tracks whether the scan is inside a quoted string, where a backslash copies the next
	 * character too so that an escaped quote does not end the string. Example:
	 * {"s":"a\"null","n":null} becomes {"s":"a\"null","n":""}.
	 */
	private fun replaceNullTokens(json: String): String {
		val out = StringBuilder()
		var inString = false
		var i = 0
		while (i < json.length) {
			val c = json[i]
			if (inString) {
				out.append(c)
				if (c == '\\' && i + 1 < json.length) {
					out.append(json[i + 1])
					i += 2
					continue
				}
				if (c == '"') inString = false
			} else if (c == '"') {
				inString = true
				out.append(c)
			} else if (json.startsWith("null", i)) {
				out.append("\"\"")
				i += 4
				continue
			} else {
				out.append(c)
			}
			i++
		}
		return out.toString()
	}

	/**
	 * Pairs the chosen controller with the path parameters from a pattern match; a direct route
	 * hit leaves parameters null.
	 */
	class ControllerRouteInfo<T:ApiController>(var controller: RoutedController<T>? = null, var parameters: List<Pair<String, String>>? = null)
}
