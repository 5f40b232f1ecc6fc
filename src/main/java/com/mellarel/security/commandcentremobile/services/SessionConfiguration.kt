package com.mellarel.security.commandcentremobile.services

import com.mellarel.security.commandcentremobile.common.optStringNullable
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

/**
 * Exposes configurable options for the mobile app per session.
 */

class SessionConfiguration(
    /**
     * A URL provided by the server which is used for registering aliases & tokens for mobile app notifications.
     *
     * When this URL is null it means that notifications functionality is disabled.
     */
    val mobileNotificationTokenUrl: URL?,

    /**
     * The server reported version.
     */
    val serverVersion: String?,

    /**
     * The site serial number of the server.
     */
    val siteSerialNumber: Int?) {

    companion object {
        fun parse(data: JSONObject): SessionConfiguration {
            val notificationTokenEndpoint = data.optJSONObject("notificationToken")
            // A missing "notificationToken" object, a missing "href", or an href that is not a
            // valid URL all give null, so bad server data turns notifications off instead of
            // failing the parse.
            val mobileNotificationTokenUrl = notificationTokenEndpoint?.optStringNullable("href")?.let {
                try {
                    URL(it)
                } catch (e: MalformedURLException) {
                    null
                }
            }

            // Only a value the JSON parser produced as an Int is kept. A quoted number such as
            // "123", or a value outside the Int range, gives null.
            val siteSerialNumber = data.opt("siteSerialNumber") as? Int
            val version = data.optStringNullable("version")

            return SessionConfiguration(mobileNotificationTokenUrl, version, siteSerialNumber)
        }
    }

    /**
     * Property returning true if mobile notifications functionality is enabled for this session, false otherwise.
     */
    val mobileNotificationsEnabled: Boolean
        get() {
            return mobileNotificationTokenUrl != null
        }
}
