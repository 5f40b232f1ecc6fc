/*
 * Lists the three ways to reach a server, each with a stored string value and a display label
 * resource.
 */
package com.mellarel.security.commandcentremobile.login

import com.mellarel.security.commandcentremobile.R

enum class ServerConnectionType(val value: String, val stringId: Int) {
    DIRECT_CONNECTION("directConnection", R.string.server_connection_type_direct),
    CLOUD_CONNECTION("cloudConnection", R.string.server_connection_type_cloud),
    DEMO_SITE("demoSite", R.string.server_connection_type_demo);

    companion object {
        val DEFAULT = DIRECT_CONNECTION

        /**
         * Matches on the stored value exactly; unknown or empty input falls back to
         * DIRECT_CONNECTION.
         */
        fun parse(string: String): ServerConnectionType {
            return values().find { it.value == string } ?: DEFAULT
        }
    }
}
