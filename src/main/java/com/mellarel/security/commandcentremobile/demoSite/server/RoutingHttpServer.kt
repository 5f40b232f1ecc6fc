/*
 * Runs an accept loop on its own thread and hands each incoming socket to an HttpRequestListener,
 * together with a table of routes keyed first by HTTP method and then by route string. The get,
 * post, put, delete and patch methods fill that table with RoutedController entries, either
 * selector-based or block-based. The table is a plain HashMap passed by reference with no locking
 * in this class, so routes should be registered before start(). kill() stops the loop from another
 * thread by setting a flag and closing the server socket.
 */
package com.mellarel.security.commandcentremobile.demoSite.server

import com.mellarel.security.commandcentremobile.demoSite.ApiController
import java.io.IOException
import java.net.ServerSocket
import java.net.SocketException
import org.slf4j.LoggerFactory

class RoutingHttpServer(private val mPort: Int) : Thread() {

    /**
     * Written by kill() on the caller's thread and read by the accept loop, hence volatile.
     */
    @Volatile
    private var mClosed: Boolean = false
    @Volatile
    private var mHttpServerSocket: ServerSocket? = null
    /**
     * Only the five method keys seeded in init exist, so the ?. lookups in the registration
     * methods always find a map. Registering the same route string twice for one method replaces
     * the earlier controller.
     */
    private val mRoutes: HashMap<String, HashMap<String, RoutedController<*>>> = hashMapOf()

    companion object {
        private val LOG = LoggerFactory.getLogger(RoutingHttpServer::class.java)
    }

    init {
        this.mRoutes["GET"] = HashMap()
        this.mRoutes["PATCH"] = HashMap()
        this.mRoutes["POST"] = HashMap()
        this.mRoutes["PUT"] = HashMap()
        this.mRoutes["DELETE"] = HashMap()
        this.name = "RoutingHttpServer"
    }

    override fun run() {
        try {
            // The socket is published before the loop so kill() can close it. If kill() ran before
            // the thread started, mClosed is already true and the loop exits at once, closing the
            // socket in finally.
            val httpServerSocket: ServerSocket = ServerSocket(mPort).also { mHttpServerSocket = it }
            val listener = HttpRequestListener(mRoutes)

            try {
                while (!mClosed) {
                    val accept = httpServerSocket.accept()
                    try {
                        accept.soTimeout = 5000 // 5 second socket timeout
                        accept.keepAlive = false // Disable keep alive so stale connections don't slowly leak memory
                    } catch (e: SocketException) {
                        LOG.error("can't set timeout or keepalive on accepted socket; This may lead to a slow memory leak in demo site alarms and status monitoring", e)
                    }
                    listener.accept(accept)
                }
            } finally {
                // Also when kill() closes the socket and accept() throws
                listener.shutdown()
                httpServerSocket.close()
            }
        } catch (e: IOException) {
            // A SocketException from accept() after kill(), and a failed bind on mPort, both end
            // up here, after the finally block has run where the loop was reached.
            e.printStackTrace()
        }
    }

    fun kill() {
        try {
            mClosed = true
            mHttpServerSocket?.close()
            // Closing the socket, not the interrupt, is what makes a blocked accept() throw.
            this.interrupt()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    fun get(route: String, controller: Class<*>, selector: String, vararg parameterTypes: Class<*>) {
        mRoutes["GET"]?.put(route, RoutedController<ApiController>(route, controller, selector, *arrayOf(*parameterTypes)))
    }
    fun <T: ApiController> get(route: String, controller: Class<T>, block: ((T, Map<String, String>) -> Any?)) {
        mRoutes["GET"]?.put(route, RoutedController(route, controller, block))
    }
    fun post(route: String, controller: Class<*>, selector: String, vararg parameterTypes: Class<*>) {
        mRoutes["POST"]?.put(route, RoutedController<ApiController>(route, controller, selector, *arrayOf(*parameterTypes)))
    }
    fun <T: ApiController> post(route: String, controller: Class<T>, block: ((T, Map<String, String>) -> Any?)) {
        mRoutes["POST"]?.put(route, RoutedController(route, controller, block))
    }
    fun put(route: String, controller: Class<*>, selector: String, vararg parameterTypes: Class<*>) {
        mRoutes["PUT"]?.put(route, RoutedController<ApiController>(route, controller, selector, *arrayOf(*parameterTypes)))
    }
    fun delete(route: String, controller: Class<*>, selector: String, vararg parameterTypes: Class<*>) {
        mRoutes["DELETE"]?.put(route, RoutedController<ApiController>(route, controller, selector, *arrayOf(*parameterTypes)))
    }
    fun <T:ApiController> delete(route: String, controller: Class<T>, block: ((T, Map<String, String>) -> Any?)) {
        mRoutes["DELETE"]?.put(route, RoutedController(route, controller, block))
    }
    fun patch(route: String, controller: Class<*>, selector: String, vararg parameterTypes: Class<*>) {
        mRoutes["PATCH"]?.put(route, RoutedController<ApiController>(route, controller, selector, *arrayOf(*parameterTypes)))
    }
    fun <T: ApiController> patch(route: String, controller: Class<T>, block: ((T, Map<String, String>) -> Any?)) {
        mRoutes["PATCH"]?.put(route, RoutedController(route, controller, block))
    }
}
