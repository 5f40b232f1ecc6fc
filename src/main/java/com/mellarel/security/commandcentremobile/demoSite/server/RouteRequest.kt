/*
 * Parses one HTTP request from the socket's input as UTF-8 during construction. The request line
 * gives the verb, route and query parameters, header lines are read up to the first blank line,
 * and a POST or PATCH body is read by Content-Length. Construction blocks on the socket until
 * these lines arrive.
 */
package com.mellarel.security.commandcentremobile.demoSite.server

import com.mellarel.security.commandcentremobile.common.Util
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket

open class RouteRequest(socket: Socket) {

	var verb: String? = null
		protected set
	var route: String = ""
		protected set
	var body: String = ""
		protected set
	var headers: HashMap<String, String> = HashMap()
		protected set
	var parameters: HashMap<String, String> = HashMap()
		protected set
	/**
	 * Both verb and route must be non-empty; otherwise the listener answers 404.
	 */
	val isValid get() = !Util.isNullOrEmpty(verb) && !Util.isNullOrEmpty(route)

	init {
		loadDataFromSocket(socket)
	}

	override fun toString(): String {
		return if (isValid) "$verb $route" else "Invalid Request"
	}

	private fun loadDataFromSocket(s: Socket) {
		val `is` = s.inputStream
		val reader = BufferedReader(InputStreamReader(`is`, Charsets.UTF_8))

		var line = reader.readLine()

		if (line != null) {
			// "GET /a?x=1 HTTP/1.1" gives verb GET and target /a?x=1, while a line with only one
			// word leaves verb null.
			val parts = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			if (parts.size > 1) {
				verb = parts[0]
				loadRouteAndParams(parts[1])
			}
		}

		line = reader.readLine()

		while (line != null) {
			if (line.isEmpty()) {
				break
			}

			// Only lines that split into exactly two parts on ": " are kept, with the name's case
			// unchanged, so the Content-Length lookup below is case-sensitive.
			val parts = line.split(": ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			if (parts.size == 2) {
				headers[parts[0]] = parts[1]
			}
			line = reader.readLine()
		}

		val contentLength = headers["Content-Length"]?.toInt() ?: 0

		// Only POST and PATCH read a body, of Content-Length bytes of UTF-8.
		if ((verb == "POST" || verb == "PATCH") && contentLength != 0) {
			val sb = StringBuilder()
			var i = 0
			if (contentLength > 0) {
				do {
					// Counts estimated UTF-8 bytes per character until Content-Length is reached,
					// e.g. "aé" counts 1 + 2 = 3 and stops.
					val c = reader.read().toChar()
					sb.append(c)
					// UTF-8 length of the character; each half of a surrogate pair counts 2
					i += if (c.code < 0x80) 1 else if (c.code < 0x800 || Character.isSurrogate(c)) 2 else 3
				} while (i < contentLength)
			}

			body = sb.toString()
		}
	}

	private fun loadRouteAndParams(_route: String) {
		var _route = _route
		val routeComponents = _route.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
		_route = routeComponents[0]

		this.route = _route

		if (routeComponents.size > 1) {
			// Query text is not URL-decoded. In "a=1&&b=2" the empty piece between the ampersands
			// is skipped, and a later duplicate key overwrites an earlier one.
			val keyValues = routeComponents[1].split("&".toRegex()).dropLastWhile { it.isEmpty() }.map {
				it.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			}

			// A key with an empty value, e.g. "sourcePdf=", maps to "".
			for (keyValue in keyValues) {
				if (keyValue.isEmpty()) continue
				parameters[keyValue[0]] = keyValue.getOrElse(1) { "" }
			}
		}
	}

}
