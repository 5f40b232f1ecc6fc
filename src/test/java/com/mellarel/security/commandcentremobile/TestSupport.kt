package com.mellarel.security.commandcentremobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import rx.Observable
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

/** Runs the main looper: what is due now, or with [stepMs] what falls due as its clock moves that far on. */
fun idle(stepMs: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
}

/**
 * Runs the main looper ([idle] with [stepMs]) until the condition holds: the sites answer on their
 * own threads. [afterMiss] runs each time the condition does not hold yet. After [timeoutMs] it fails,
 * telling what [shown] gives.
 */
fun waitFor(
    what: String, timeoutMs: Long = 20000, stepMs: Long = 0, shown: (() -> Any?)? = null,
    afterMiss: () -> Unit = {}, condition: () -> Boolean
) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle(stepMs)
        if (condition()) return
        afterMiss()
        if (System.currentTimeMillis() >= end) throw AssertionError("timed out waiting for $what" + (shown?.let { "; shown: ${it()}" } ?: ""))
        Thread.sleep(20)
    }
}

/** As [waitFor], but looks at the condition before it first runs the looper. */
fun waitUntil(what: String, timeoutMs: Long = 20000, stepMs: Long = 0, condition: () -> Boolean) {
    if (!condition()) waitFor(what, timeoutMs, stepMs, condition = condition)
}

/** Runs the main looper until the observable's first item or error arrives ([waitUntil]). */
fun <T> await(o: Observable<T>, timeoutMs: Long = 20000, stepMs: Long = 0): T {
    var result: T? = null
    var error: Throwable? = null
    var done = false
    o.first().subscribe({ result = it; done = true }, { error = it; done = true })
    waitUntil("an answer from the demo site", timeoutMs, stepMs) { done }
    error?.let { throw it }
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** Whether a server takes connections on the port. */
fun listening(port: Int) = try {
    Socket("localhost", port).close()
    true
} catch (e: Exception) {
    false
}

/** Waits, without running the looper, until a server does or does not take connections on the port; goes on regardless after [timeoutMs]. */
fun waitForPort(port: Int, open: Boolean, timeoutMs: Long = 10000, pollMs: Long = 20) {
    val end = System.currentTimeMillis() + timeoutMs
    while (listening(port) != open && System.currentTimeMillis() < end) Thread.sleep(pollMs)
}

/** Other test runs on this machine may hold the demo's fixed port for a while: waits until it can be bound. */
fun waitForTheDemoPort() {
    val end = System.currentTimeMillis() + 120000
    while (System.currentTimeMillis() < end) {
        try {
            ServerSocket(8901).close()
            return
        } catch (busy: java.io.IOException) {
            Thread.sleep(500)
        }
    }
}

/** The first activity [from] has started since last asked that is a [cls], waiting up to a minute for it. */
fun nextStarted(from: Activity, cls: Class<*>): Intent {
    var found: Intent? = null
    waitFor(cls.simpleName, 60000, 20) {
        found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
        found != null
    }
    return found!!
}
