package com.mellarel.security.commandcentremobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidkeystore.AndroidKeyStoreProvider
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.FileAppender
import com.google.firebase.FirebaseApp
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.slf4j.LoggerFactory
import java.io.File
import java.net.URL

/**
 * Tests begin behind the Application's checks: this shadow's onCreate does what the real one does
 * after them (service locator, notification channel, file and logcat logging), without the crash
 * handler that ends the process. It also installs what the phone's platform would give: the key
 * store (stubs/androidkeystore), an HttpURLConnection that knows PATCH, and FirebaseApp set up from
 * the app's own values, as the FirebaseInitProvider of a merged manifest does before onCreate.
 */
@Implements(Application::class)
class ShadowApp : ShadowApplication() {
    @RealObject lateinit var real: Application

    @Implementation
    fun onCreate() {
        AndroidKeyStoreProvider.install()
        try {
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(PlatformUrlHandlers)
        } catch (alreadySet: Error) {
            // one factory per JVM: an earlier test installed it
        }
        startFirebase(real)
        resetServiceLocator()
        ServiceLocator(real).setAsDefault()
        Application::class.java.getDeclaredMethod("configureNotificationChannels")
            .apply { isAccessible = true }.invoke(real)

        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        context.reset()
        val encoder = PatternLayoutEncoder().apply {
            this.context = context; pattern = "%d %-5level %logger{36} - %msg%n"; start()
        }
        val file = FileAppender<ILoggingEvent>().apply {
            this.context = context; this.encoder = encoder
            this.file = File(Application.getLogFilesDir(real), "CommandCentreMobile.log").absolutePath
            start()
        }
        real.logger = (LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger).apply { addAppender(file) }
    }
}

/** What the FirebaseInitProvider of a merged manifest does before Application.onCreate. */
fun startFirebase(context: android.content.Context) {
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
}

/** Robolectric keeps statics between the tests of one sandbox: each start gets a new locator, as a new process would. */
fun resetServiceLocator() =
    ServiceLocator::class.java.getDeclaredField("sSharedLocator").apply { isAccessible = true }.set(null, null)

/** What a screen shows: the text of each visible text view, top to bottom. */
fun screenText(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" })
    view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
    else -> emptyList()
}
