/*
 * Holds one registered route and decides whether a request path belongs to it. A route with an :id
 * or :pdfid placeholder is compiled into a regex whose digit groups capture the values, and
 * match() returns them paired with their names. A route without placeholders keeps a null pattern,
 * so match() refuses it. Either a selector with parameter types or a response block travels with
 * the route for the caller to use.
 */
package com.mellarel.security.commandcentremobile.demoSite.server

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.demoSite.ApiController
import java.util.regex.Pattern

class RoutedController<T : ApiController>(
        route: String,
        val controllerClass: Class<*>,
        val selector: String,
        paramTypes: Array<Class<*>>,
        val responseBlock: ((T, Map<String, String>) -> Any?)) {
    private val pattern: Pattern?
    private val parameterKeys: Array<String>
    val parameterTypes: Array<Class<*>>

    val isExactRoute get() = pattern == null

    constructor(route: String, controllerClass: Class<*>, block: ((T, Map<String, String>) -> Any?)) :
            this(route, controllerClass, "", arrayOf(), block)
    constructor(route: String, controllerClass: Class<*>, selector: String, vararg parameterTypes: Class<*>) :
            this(route, controllerClass, selector, arrayOf(*parameterTypes), { _, _ -> })

    /**
     * The :pdfid check comes first because such routes also contain :id and would otherwise get
     * only one group. Placeholder routes discard paramTypes and take String for each captured
     * value.
     */
    init {
        when {
            route.contains(":pdfid") -> {
                this.pattern = Pattern.compile(route.replace(Regex(":id"), "([0-9]+?)").replace(Regex(":pdfid"), "([0-9]+?)"))
                this.parameterKeys = arrayOf("id", "pdfid")
                this.parameterTypes = arrayOf(String::class.java, String::class.java)
            }
            route.contains(":id") -> {
                this.pattern = Pattern.compile(route.replace(Regex(":id"), "([0-9]+?)"))
                this.parameterKeys = arrayOf("id")
                this.parameterTypes = arrayOf(String::class.java)
            }
            else -> {
                this.pattern = null
                this.parameterKeys = arrayOf()
                this.parameterTypes = paramTypes
            }
        }
    }

    fun match(requestedRoute: String): List<Pair<String, String>>? {
        val currentPattern = pattern
        if (currentPattern == null || parameterKeys == null) {
            throw FatalError("Bug: You don't need to call match on an exact route")
        }

        // For /alarms/:id the pattern is /alarms/([0-9]+?), so /alarms/42 yields [(id, 42)] and
        // /alarms/abc yields null. matches() needs the whole path, so the lazy group still takes
        // every digit.
        val matcher = currentPattern.matcher(requestedRoute)
        if(!matcher.matches()) {
            return null
        }

        val params = mutableListOf<Pair<String, String>>()

        for(i in 0 until matcher.groupCount()) {
            val param = matcher.group(i + 1) ?: continue

            // Capture groups past the known keys are dropped, and keys are assigned by group
            // position, first id then pdfid.
            if (i < parameterKeys.size) {
                params.add(Pair(parameterKeys[i], param))
            }
        }

        return params
    }
}
