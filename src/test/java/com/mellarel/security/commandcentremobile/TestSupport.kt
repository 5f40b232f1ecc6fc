package com.mellarel.security.commandcentremobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.login.LoginActivity
import com.mellarel.security.commandcentremobile.login.Server
import com.mellarel.security.commandcentremobile.login.ServerConnectionType
import com.mellarel.security.commandcentremobile.login.ServerList
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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

/** The first activity [from] has started since last asked that is a [cls], once started ([waitFor] with [timeoutMs] and [stepMs]). */
fun nextStarted(from: Activity, cls: Class<*>, timeoutMs: Long = 30000, stepMs: Long = 0): Intent {
    var found: Intent? = null
    waitFor(cls.simpleName, timeoutMs, stepMs) {
        found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
        found != null
    }
    return found!!
}

/**
 * Starts the built-in demo site on [port] with a fresh database and logs its demo operator on; the
 * session becomes the app's current one.
 */
fun logOnToAFreshDemoSite(port: Int): DefaultSession {
    val context = RuntimeEnvironment.getApplication()
    DemoSiteHost.sharedHost().startServer(context, port)
    waitFor("demo site listens", 60000, 20) { listening(port) }
    DemoSiteHost.sharedHost().deleteDatabase()
    DemoSiteHost.sharedHost().createOrUpgradeDatabase()
    val server = Server(ServerConnectionType.DEMO_SITE, "http://localhost:$port/api", DemoSiteHost.keyStoreAlias).apply { id = 1 }
    val session = DefaultSession(context)
    await(session.logon(server, "demo", "any", null), 60000, 20)
    ServiceLocator.sharedLocator.currentSession = session
    return session
}

/** Stops the demo site and waits until its port is free again. */
fun stopTheDemoSite(port: Int) {
    DemoSiteHost.sharedHost().stopServer()
    waitFor("demo site stops", 60000, 20) { !listening(port) }
}

/** Lays the list out tall enough for every row to be bound, and returns the rows. */
fun rowsOf(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The server list is a process-wide singleton bound to the first context: each test starts a new one. */
fun freshServerList() =
    ServerList::class.java.getDeclaredField("sServerList").apply { isAccessible = true }.set(null, null)

/** A fresh server list holding the built-in demo site, as a new user adds it. */
fun demoSiteInAFreshServerList() {
    freshServerList()
    ServerList.instance.addOrReplaceServer(
        Server(ServerConnectionType.DEMO_SITE, "http://localhost:8901/api", DemoSiteHost.keyStoreAlias).apply {
            name = "Built in Demo Site"
            userName = "demo"
        })
}

/** Opens the log-on screen and logs on with a password; returns the screen and the main menu it started ([nextStarted] with [stepMs]). */
fun logOnAtTheLoginScreen(stepMs: Long = 0): Pair<LoginActivity, Intent> {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.login_password_textbox).setText("password")
    login.findViewById<Button>(R.id.login_button).performClick()
    return login to nextStarted(login, MainMenuActivity::class.java, 60000, stepMs)
}
