package com.mellarel.security.commandcentremobile.login

import android.content.Context
import com.annimon.stream.Stream
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.services.DefaultDatabase
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

// Singleton class that reads, parses & stores info for, and manages a list of servers
// Loads details from a JSON (empty set when it doesn't exist yet)
// Provides functions to get, create, replace, remove & save servers state
// NOTE: JSON array must be :servers:
class ServerList private constructor(private val mContext: Context,
                                     private val mFilename: String) {
    /**
     * Declared before init so the list already exists when init fills it and saves through the
     * selectedIndex setter.
     */
    private val mServers = mutableListOf<Server>()

    /**
     * Index 0 is accepted even when the list is empty, so an empty list saves as selectedIndex 0;
     * negatives and any other index past the end throw FatalError.
     */
    var selectedIndex: Int = -1
        set(index) {
            if (index < 0 || index >= mServers.size && index != 0) {
                throw FatalError("ServerList - Cannot set the selected index to: $index")
            }
            field = index
            // Every assignment rewrites the file, including the one made during init.
            save()
        }

    val servers: List<Server>
        get() = Collections.unmodifiableList(mServers)

    init {
        val servers: MutableList<Server> = mutableListOf()
        var selected = 0

        // Load servers from file
        try {
            val stringBuilder = StringBuilder()
            mContext.openFileInput(mFilename).use {
                BufferedReader(InputStreamReader(it)).use { reader ->
                    var line: String? = reader.readLine()
                    while (line != null) {
                        stringBuilder.append(line).append("\n")
                        line = reader.readLine()
                    }
                }
            }
            // A missing file (IOException) or bad JSON leaves the list empty with selection 0. A
            // bad entry part way through the array drops the entries read before it too.
            val fileContents = JSONObject(stringBuilder.toString())

            val selectedServers = fileContents.getJSONArray("servers")
            var i = 0
            while (i < selectedServers.length()) {
                servers.add(Server(selectedServers.get(i) as JSONObject))
                i++
            }

            selected = fileContents.optInt("selectedIndex", 0)
        } catch (fileOut: IOException) {
            LOG.debug("Creating ServerList with no servers due to error: " + fileOut.message)
        } catch (jsonException: JSONException) {
            LOG.debug("Creating ServerList with no servers due to error: " + jsonException.message)
        }

        // Applies changes to initialised fields
        mServers.addAll(servers)
        // Goes through the setter, so the file is rewritten on every construction. A stored index
        // outside the loaded list throws FatalError here.
        this.selectedIndex = selected
    }

    // The following function is more fully qualified rather than using "servers[selectedIndex]"
    // since selectedIndex may be 0 while there are no servers, which is out of bounds for servers
    val selectedServer: Server?
        get() {
            // Returns null when the list is empty.
            try {
                return servers[selectedIndex]
            }
            catch (e: IndexOutOfBoundsException) { }

            return null
        }

    fun addOrReplaceServer(server: Server) {
        // An id of 0 marks a server not yet stored. Existing ids 1 and 3 give 4, and an empty list
        // gives 1.
        if (server.id == 0) {
            // This is a new server
            val maxID = mServers.map { it.id }.maxOrNull()

            // New ID is one above the highest existing ID (starting at 1)
            server.id = (maxID ?: 0) + 1
        }
        // A freshly numbered id is not in the list, so a new server only matches an existing entry
        // through its private key alias.
        var index = findServerIndex(server)

        if (index == -1) {
            mServers.add(server)
            // Select this server
            selectedIndex = mServers.size - 1
        } else {
            // Replace with the new server
            val prevServer = mServers[index]
            mServers[index] = server
            // Select this server
            selectedIndex = index
            // Ensure the server that contains info needed to access server is full
            // The new one may not have much information in it
            server.name = prevServer.name
            // These four fields always come from the stored entry, overwriting whatever the
            // incoming server held.
            server.serverAddress = prevServer.serverAddress
            server.userName = prevServer.userName
            server.siteGlobalId = prevServer.siteGlobalId
            // Runs after the slot is replaced, so the stream holds the new server, not the
            // previous one.
            prevServer.deleteKeyStoreEntries(Stream.of(mServers))
        }
        save()
    }

    // Removes server at the given index, updates the selection and deletes its key store entries and sessions
    private fun removeServer(i: Int) : Server? {
        try {
            val serverToRemove = mServers.removeAt(i)
            // Removing the last entry selects the one before it; any other removal selects 0. With
            // 3 servers, removing index 2 selects 1 and removing index 1 selects 0.
            selectedIndex = if (i >= 1 && i >= mServers.size) i - 1 else 0
            serverToRemove.deleteKeyStoreEntries(Stream.of(mServers))
            val db = DefaultDatabase(mContext, serverToRemove.id)
            // Clears the Session table of the database opened for the removed server's id.
            db.executeUpdate("delete from Session")
            return serverToRemove
        }
        catch (e: IndexOutOfBoundsException) {
            // Also thrown when findServerIndex finds no match, since removeAt(-1) is out of
            // bounds.
            throw FatalError("ServerList - Cannot remove server at index $i since it doesn't exist")
        }
    }

    // Removes server, see other removeServer function for more details
    fun removeServer(server: Server): Server? {
        return removeServer(findServerIndex(server))
    }

    fun findServerIndex(target: Server): Int {
        // Matches on server ID (when the target has one) or on the private key alias
        return mServers.indexOfFirst {(target.id != 0 && it.id == target.id) || it.privateKeyAlias == target.privateKeyAlias}
    }

    /**
     * Returns the first server with an equal siteGlobalId, or null when none match.
     */
    fun findServer(siteGlobalId: String) : Server? {
        for (i in mServers.indices) {
            if (siteGlobalId == mServers[i].siteGlobalId) {
                return mServers[i]
            }
        }

        return null
    }

    // Writes servers to file in JSON format
    fun save() {
        // Replaces the whole file each time. Write and JSON errors are logged, not thrown, so
        // callers cannot tell that a save failed.
        try {
            val array = JSONArray()

            for (server in mServers) {
                array.put(server.toJson())
            }

            val contentString = JSONObject()
            contentString.put("selectedIndex", selectedIndex)
            contentString.put("servers", array)

            mContext.openFileOutput(mFilename, Context.MODE_PRIVATE).use {
                it.write(contentString.toString().toByteArray(Charset.forName("UTF-8")))
            }
        } catch (e: IOException) {
            LOG.error("saveToFile", e)
        } catch (e: JSONException) {
            LOG.error("saveToFile", e)
        }
    }

    companion object {
        private const val DEFAULT_FILENAME = "serverList.json"
        private var sServerList: ServerList? = null

        private val LOG = LoggerFactory.getLogger(ServerList::class.java)

        // Singleton get with default parameters
        val instance: ServerList
            get() {
                if (sServerList == null) {
                    // Created on first access from the service locator's context and reused
                    // afterwards.
                    sServerList = ServerList(ServiceLocator.context, DEFAULT_FILENAME)
                }
                return sServerList!!
            }

        // Returns a new ServerList instance for the given file
        // This method bypasses singleton instance
        fun getInstance(context: Context, filename: String): ServerList {
            // A new instance is built and loaded on every call and is never stored as the shared
            // instance.
            return ServerList(context, filename)
        }
    }
}
