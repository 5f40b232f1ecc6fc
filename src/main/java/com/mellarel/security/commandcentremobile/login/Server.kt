/*
 * Holds one saved server record: how to reach it (connection type, address, cloud region), who
 * logs in, its end-to-end key, and how its keystore entries are named. The JSON constructor and
 * toJson round-trip the record; the constructor also reads older keys and derives values they
 * lack. keyStoreUuid and keyStoreAlias together form the aliases for LocalKeyStore entries. The
 * certificate getters, setters and deleteKeyStoreEntries read, write and remove those entries.
 * Entries another remaining server still uses are not deleted.
 */
package com.mellarel.security.commandcentremobile.login

import com.annimon.stream.Stream
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.LocalKeyStore
import com.mellarel.security.commandcentremobile.common.decodeBase64
import com.mellarel.security.commandcentremobile.common.encodeBase64
import com.mellarel.security.commandcentremobile.common.optStringNullable
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.net.MalformedURLException
import java.net.URL
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.UUID

class Server {
    var id: Int = 0
    var name: String = ""
    var siteGlobalId: String? = null
    var connectionType: ServerConnectionType
    var serverAddress: String
    var cloudRegion: CloudRegion
    var customCloudUrl: String? = null
    var userName: String? = null
    /**
     * Fixed at construction. New records get 32 hex characters from a random UUID; loaded records
     * take the stored value or derive one from a legacy baseUrl. It prefixes both certificate
     * aliases, so changing it orphans existing entries.
     */
    private val keyStoreUuid: String
    val keyStoreAlias: String
    var siteE2eKey: ByteArray? = null

    val privateKeyAlias: String
        get() = keyStoreAlias

    /**
     * Cloud connections use the region's base URL, or customCloudUrl for CUSTOM (an empty string
     * when that is null). Every other connection type uses serverAddress as is.
     */
    val logonUrl: String
        get() {
            return when (connectionType) {
                ServerConnectionType.CLOUD_CONNECTION ->
                    when (cloudRegion) {
                        CloudRegion.CUSTOM -> {
                            customCloudUrl ?: ""
                        }
                        else -> cloudRegion.baseUrl
                    }

                else -> serverAddress
            }
        }

    constructor(connectionType: ServerConnectionType, serverAddress: String, keyStoreAlias: String) {
        this.connectionType = connectionType
        this.serverAddress = serverAddress
        this.cloudRegion = CloudRegion.DEFAULT

        // Removing the dashes leaves 32 hex characters, so the colon-separated certificate aliases
        // contain no extra separators.
        keyStoreUuid = UUID.randomUUID().toString().replace("-", "")
        this.keyStoreAlias = keyStoreAlias
    }

    constructor(connectionType: ServerConnectionType, serverAddress: String, keyStoreAlias: String, cloudRegion: CloudRegion, customCloudUrl: String?) : this(connectionType, serverAddress, keyStoreAlias) {
        this.cloudRegion = cloudRegion
        this.customCloudUrl = customCloudUrl
    }

    /**
     * org.json's optString returns an empty string for missing keys, so siteGlobalId and
     * customCloudUrl become "" rather than null when absent. toJson then writes customCloudUrl
     * back as "".
     */
    constructor(json: JSONObject) {
        this.name = ""

        this.id = json.optInt("id", 0)
        this.name = json.optString("name")
        this.siteGlobalId = json.optString("siteGlobalId")
        // Records without serverAddress fall back to the legacy baseUrl key.
        this.serverAddress = json.optStringNullable("serverAddress") ?: json.optString("baseUrl")
        this.cloudRegion = CloudRegion.parse(json.optString("cloudRegion"))
        this.customCloudUrl = json.optString("customCloudUrl")
        this.userName = json.optStringNullable("userName")

        // When keyStoreUuid is absent, the UUID is derived from baseUrl. A missing or malformed
        // baseUrl makes that helper throw FatalError, which is not a JSONException, so
        // fromJsonString does not catch it.
        this.keyStoreUuid = if (!json.has("keyStoreUuid")) keyStoreUuidFromBaseUrl(json.optString("baseUrl")) else json.optString("keyStoreUuid")
        // Older records store the alias as "privateKeyAlias" (falling back to "clientCertificateAlias" when empty)
        this.keyStoreAlias = json.optStringNullable("privateKeyAlias")
                ?.let { if (it == "") json.optString("clientCertificateAlias", DEFAULT_KEYSTORE_ALIAS) else it }
                ?: json.optString("keyStoreAlias", DEFAULT_KEYSTORE_ALIAS)

        // This runs after keyStoreAlias is assigned because the fallback depends on it. With no
        // stored type, the demo-site alias means DEMO_SITE and anything else means
        // DIRECT_CONNECTION.
        this.connectionType = json.optStringNullable("connectionType")
                ?.let { ServerConnectionType.parse(it) }
                ?: if (keyStoreAlias == DemoSiteHost.keyStoreAlias) ServerConnectionType.DEMO_SITE else ServerConnectionType.DIRECT_CONNECTION
        // siteE2eKey stays null when the key is absent.
        json.optStringNullable("siteE2eKey")?.also { siteE2eKey = decodeBase64(it) }
    }

    /**
     * Writes the keys the JSON constructor reads first. keyStoreUuid is always written, so a
     * reload never re-derives it from baseUrl. Null optional fields are omitted. On JSONException
     * the error is logged and an empty object is returned.
     */
    fun toJson(): JSONObject {
        try {
            val json = JSONObject()
            json.put("id", id)
            json.put("name", name)
            json.put("siteGlobalId", siteGlobalId)
            json.put("connectionType", connectionType.value)
            json.put("serverAddress", serverAddress)
            json.put("cloudRegion", cloudRegion.value)
            json.put("keyStoreUuid", keyStoreUuid)
            json.put("keyStoreAlias", keyStoreAlias)

            userName?.also { json.put("userName", it) }
            customCloudUrl?.also { json.put("customCloudUrl", it) }
            siteE2eKey?.also { json.put("siteE2eKey", encodeBase64(it)) }

            return json
        } catch (ex: JSONException) {
            LOG.error(ex.message, ex)
        }

        return JSONObject()
    }

    /**
     * For example, with UUID "abc", alias "default" gives "abc: Client Certificate" and alias "x"
     * gives "abc:x: Client Certificate".
     */
    val clientCertificateAlias
        get() = if (keyStoreAlias == DEFAULT_KEYSTORE_ALIAS) "$keyStoreUuid: Client Certificate" else "$keyStoreUuid:$keyStoreAlias: Client Certificate"

    val serverCertificateAlias
        get() = if (keyStoreAlias == DEFAULT_KEYSTORE_ALIAS) "$keyStoreUuid: Server Certificate" else "$keyStoreUuid:$keyStoreAlias: Server Certificate"

    /**
     * The private key is stored under the bare keyStoreAlias, not the UUID-prefixed name. Servers
     * sharing an alias therefore share one key.
     */
    val clientPrivateKey: PrivateKey?
        get() = LocalKeyStore.getPrivateKey(privateKeyAlias)?.privateKey

    val clientPublicKey: ByteArray?
        get() = LocalKeyStore.getPublicKeyBytes(clientCertificateAlias)

    val serverCertificate: X509Certificate?
        get() = LocalKeyStore.getCertificate(serverCertificateAlias)

    val clientCertificate: X509Certificate?
        get() = LocalKeyStore.getCertificate(clientCertificateAlias)

    override fun toString(): String {
        return name
    }

    fun setServerCertificate(certificateBytes: ByteArray) {
        LocalKeyStore.addCertificate(certificateBytes, serverCertificateAlias)
    }

    fun setClientCertificate(certificateBytes: ByteArray) {
        LocalKeyStore.addCertificate(certificateBytes, clientCertificateAlias)
    }

    /**
     * The stream is consumed once by toList. Each of the three entries is deleted only when no
     * remaining server maps to the same alias.
     */
    fun deleteKeyStoreEntries(remainingServers: Stream<Server>) {
        // A demo-site server has no keystore entries to clear. It stops the shared host and
        // deletes that host's database instead.
        if (keyStoreAlias == DemoSiteHost.keyStoreAlias) {
            val host = DemoSiteHost.sharedHost()
            host.stopServer()
            host.deleteDatabase()
            return
        }

        // Check if there are remaining Servers with the same aliases and don't delete them.
        val servers: List<Server> = remainingServers.toList()

        if (!servers.any { s -> s.clientCertificateAlias == clientCertificateAlias }) {
            LocalKeyStore.deleteEntry(clientCertificateAlias)
        }

        if (!servers.any { s -> s.serverCertificateAlias == serverCertificateAlias }) {
            LocalKeyStore.deleteEntry(serverCertificateAlias)
        }

        if (!servers.any { s -> s.privateKeyAlias == privateKeyAlias }) {
            LocalKeyStore.deleteEntry(privateKeyAlias)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(Server::class.java)
        const val FOCUSED_SERVER_KEY: String = "focusedServer"
        const val DEFAULT_KEYSTORE_ALIAS = "default"
        const val DEFAULT_SERVER_BASE_PORT = 8901
        const val DEFAULT_CLOUD_PROXY_PORT = 443
        const val MAX_SERVER_NAME_LEN = 32
        const val MAX_SERVER_ADDRESS_LEN = 255

        /**
         * Null input yields null. Unparseable JSON is logged and also yields null.
         */
        fun fromJsonString(jsonString: String?): Server? {
            if (jsonString == null) return null

            return try {
                Server(JSONObject(jsonString))
            } catch (ex: JSONException) {
                LOG.error("Can't construct server from json string", ex)
                null
            }
        }

        private fun keyStoreUuidFromBaseUrl(baseUrl: String) : String {
            try {
                URL(baseUrl).apply {
                    return if (port == -1 || port == 0 || port == DEFAULT_SERVER_BASE_PORT) host else "$host:$port"
                }
            } catch (e: MalformedURLException) {
                throw FatalError("Cannot extract HostAndPort from malformed baseUrl of the server record.", e)
            }
        }
    }
}
