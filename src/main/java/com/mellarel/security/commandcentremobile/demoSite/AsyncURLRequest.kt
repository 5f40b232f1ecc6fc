/*
 * Wraps one HTTP request in an Rx Observable that emits the response body as a single string and
 * then completes. Each subscription starts its own background thread, so the request runs once per
 * subscriber and nothing is sent before subscribe. The thread checks for unsubscription between
 * connecting, sending, reading and emitting, and stops silently when it finds one. I/O and other
 * failures go to onError, and a connection once opened is disconnected in finally.
 */
package com.mellarel.security.commandcentremobile.demoSite

import com.mellarel.security.commandcentremobile.common.Util
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import rx.Observable

/**
 * Asynchronous URL request.
 */
class AsyncURLRequest private constructor(onSubscribe: Observable.OnSubscribe<String>) : Observable<String>(onSubscribe) {
    companion object {

        /**
         * Creates an asynchronous URL request.
         *
         * @param href  The URL.
         * @param httpMethod The HTTP method to use for the request. Defaults to GET; an empty value also results in GET.
         * @param httpBody The body.
         */
        @JvmOverloads
        fun create(href: String, httpMethod: String = "GET", httpBody: JSONObject? = null): AsyncURLRequest {
            val onSubscribe = Observable.OnSubscribe<String> { subscriber ->
                Thread(Runnable {
                    var conn: HttpURLConnection? = null

                    try {
                        if (subscriber.isUnsubscribed) {
                            return@Runnable
                        }
                        // Create connection
                        val connection = URL(href).openConnection() as HttpURLConnection
                        conn = connection
                        connection.setRequestProperty("connection", "close")
                        // A null or empty method falls back to GET.
                        connection.setRequestMethod(if (Util.isNullOrEmpty(httpMethod)) "GET" else httpMethod)

                        if (subscriber.isUnsubscribed) {
                            return@Runnable
                        }

                        // push the JSON body
                        if (httpBody != null) {
                            // doOutput must be set before getOutputStream for the request to carry
                            // a body; the JSON is sent as the bytes of its string form.
                            connection.setDoOutput(true)
                            val oStream = connection.getOutputStream()
                            oStream.write(httpBody.toString().toByteArray())
                            oStream.flush()
                            oStream.close()
                        }

                        if (subscriber.isUnsubscribed) {
                            return@Runnable
                        }

                        // get the result, response or error, as bytes
                        val iStream = if (connection.getResponseCode() >= 400) connection.getErrorStream() else connection.getInputStream()

                        var result: ByteArray? = null
                        if (iStream != null) {
                            val bufferedInputStream = BufferedInputStream(iStream)
                            val byteArrayOutputStream = ByteArrayOutputStream()

                            // Reads 512-byte chunks until EOF; unsubscribing mid-read leaves
                            // result null, and the check after the loop then returns without
                            // emitting.
                            deepStreamCheck@ while (!subscriber.isUnsubscribed) {
                                val byteBuffer = ByteArray(512)
                                val n = bufferedInputStream.read(byteBuffer)

                                // At EOF
                                if (n == -1) {
                                    result = byteArrayOutputStream.toByteArray()
                                    break@deepStreamCheck
                                }

                                byteArrayOutputStream.write(byteBuffer, 0, n)
                            }
                            bufferedInputStream.close()
                        }

                        if (subscriber.isUnsubscribed) {
                            return@Runnable
                        }

                        // Return the response
                        val res = if (result == null) "" else String(result)
                        subscriber.onNext(res)
                        subscriber.onCompleted()

                    } catch (ex: IOException) {
                        subscriber.onError(ex)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        subscriber.onError(ex)
                    } finally {
                        conn?.disconnect()
                    }
                }).start()
            }

            return AsyncURLRequest(onSubscribe)
        }
    }
}
