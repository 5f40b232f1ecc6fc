package com.mellarel.security.commandcentremobile.login

import com.mellarel.security.commandcentremobile.common.Util
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import org.slf4j.LoggerFactory

class ServerUrlPair(
    val baseUrl: String,
    val enrolmentUrl: String) {

    companion object {
        private val LOG = LoggerFactory.getLogger(ServerUrlPair::class.java)

        // Returns the base & enrolment urls for the API/Enrolment types for a given user input address
        fun parse(address: String, isCloudUrl: Boolean = false): ServerUrlPair {
            // Default to https when no protocol is given
            var processedAddress = address
            if(!processedAddress.startsWith("http://", ignoreCase = true) && !processedAddress.startsWith("https://", ignoreCase = true)) {
                processedAddress = "https://$processedAddress"
            }

            val url: URL
            try {
                url = URL(processedAddress)
            } catch (e: MalformedURLException) {
                LOG.error("Error parsing URL: {}, error: {}", processedAddress, e)
                // A malformed address gives a pair of empty strings instead of throwing.
                return ServerUrlPair("", "")
            }

            // Get the port, if it doesn't exist then use the defaults
            var port = url.port
            // A missing port (-1) or the scheme's own default (443 for https, 80 for http) becomes
            // 443 for cloud and 8901 otherwise. An explicit ":443" on a non-cloud address also
            // becomes 8901.
            if (port < 1 || port == url.defaultPort) {
                port = if (isCloudUrl) Server.DEFAULT_CLOUD_PROXY_PORT else Server.DEFAULT_SERVER_BASE_PORT
            }
            // Calculate the enrolment port
            val enrolPort = if (isCloudUrl) port else port + 1

            var path = url.path
            // A bare "/" path counts as no path, so it is replaced with "/api" below.
            if (path.compareTo("/") == 0) {
                path = ""
            }

            // Urls come in two flavours:
            //  full  - includes the protocol (http/https) and domain name (example.com)
            //  short - only includes the domain name (example.com)
            var urlToUse: String
            if (!Util.stringIsNullOrEmpty(url.host)) {
                // Full url was used
                urlToUse = url.host
                if (Util.stringIsNullOrEmpty(path)) {
                    path = "/api"
                }
            } else if (!Util.stringIsNullOrEmpty(path) && Util.stringIsNullOrEmpty(url.host)) {
                // Short url was used, the path holds the host
                urlToUse = path
                path = "/api"
            } else {
                // Assume localhost
                urlToUse = "localhost"
                path = "/api"
            }

            return ServerUrlPair(
                String.format(Locale.US, "%s://%s:%d%s", "https", urlToUse, port, path),
                String.format(Locale.US, "%s://%s:%d%s", "https", urlToUse, enrolPort, path))
        }
    }
}
