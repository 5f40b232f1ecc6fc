/*
 * Prepares the process when the app starts. It first registers a ServiceLocator as the default,
 * then runs two Util checks, then creates the alarm notification channel on Android O and later.
 * Next it rebuilds the logback setup from scratch: the root logger gets a Logcat appender and,
 * when a log directory exists, a rolling file appender, and the root logger is stored in `logger`.
 * The level is read through Preferences.shared, which goes through the locator, so the locator
 * must be registered first. The crash handler installed at the end uses both `logger` and the
 * locator, so it is only installed once both are ready.
 */
package com.mellarel.security.commandcentremobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import java.io.File
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory

/**
 * The Application class is our entry point into the Android App Framework
 */

class Application : android.app.Application(), CameraXConfig.Provider {

    companion object {
        /**
         * Used as the id when the channel is created below; a notification posted under any other
         * id would not use this channel's settings.
         */
        var alarmNotificationsChannelId =
            "com.mellarel.security.commandcentremobile.AlarmNotificationsChannelId"

        // Get the log files directory, or attempt to create one if it doesn't exist, yet.
        // If the method returns null, we can't write log files to internal storage for some reason.
        // It will log a line to the logcat showing this.
        fun getLogFilesDir(context: Context) : File? {
            // The result is always <filesDir>/logs, in app-private internal storage.
            val logDirectory = File(context.filesDir, "logs")
            if (!logDirectory.exists()) {
                // The return value of mkdirs is ignored; the exists() check that follows decides
                // success, which also covers a directory that is already there.
                logDirectory.mkdirs()
            }
            if (logDirectory.exists()) {
                return logDirectory
            } else {
                Log.e("getLogFilesDir", "Can't create or find a log directory on internal storage!")
                return null
            }
        }
    }

    /**
     * Assigned only in onCreate; reading it earlier, for example if the crash handler fires before
     * the assignment, throws UninitializedPropertyAccessException.
     */
    lateinit var logger: Logger

    // Logs the crash, closes the current activity stack and terminates the process
    private val mHandler: (Thread, Throwable) -> Nothing = { _, ex ->
        logger.error(Log.getStackTraceString(ex))
        ServiceLocator.sharedLocator.activityLifecycleService.currentActivity?.finishAffinity()
        exitProcess(1)
    }

    public override fun onCreate() {
        // Setup Injection Service Locator
        ServiceLocator(this).setAsDefault()

        // Both checks run after the locator is set up and before logging is configured, so
        // anything they log goes to the unconfigured logger.
        Util.verifyApplicationNotDebuggable(this)
        Util.verifyApplicationSignature(this)

        // Create the notification channel required by Android O for displaying notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            configureNotificationChannels()
        }

        // Configure File Logging
        val logDirectory = getLogFilesDir(this)
        // The cast only works when logback-android is the SLF4J binding; reset() removes any
        // earlier configuration, so only the appenders added below stay active.
        val loggerFactory = LoggerFactory.getILoggerFactory() as LoggerContext
        loggerFactory.reset()
        // Log to files in the logs directory named CommandCentreMobile.log
        // and CommandCentreMobile_1.log, CommandCentreMobile_2.log etc.
        var fileAppender: RollingFileAppender<ILoggingEvent>? = null
        if (logDirectory != null) {
            // The property is stored here and read back when the rolled file name pattern is
            // built.
            loggerFactory.putProperty("LOG_DIR", logDirectory.absolutePath)

            val fileEncoder = PatternLayoutEncoder()
            fileEncoder.context = loggerFactory
            fileEncoder.pattern = "%d{dd:MM:yy HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
            fileEncoder.start()

            val logFile = File(logDirectory, "CommandCentreMobile.log")

            val rollingPolicy = FixedWindowRollingPolicy()
            rollingPolicy.context = loggerFactory
            // When CommandCentreMobile.log grows past 4000 kb (4,096,000 bytes), it is renamed to
            // _1, the old _1 moves to _2, and so on, and _4 is dropped. That keeps at most five
            // files, about 20 MB in total.
            rollingPolicy.fileNamePattern = "${loggerFactory.getProperty("LOG_DIR")}/" +
                    "CommandCentreMobile_%i.log"
            rollingPolicy.minIndex = 1
            rollingPolicy.maxIndex = 4

            val triggeringPolicy = SizeBasedTriggeringPolicy<ILoggingEvent>()
            triggeringPolicy.context = loggerFactory
            triggeringPolicy.maxFileSize = FileSize.valueOf("4000 kb")

            fileAppender = RollingFileAppender<ILoggingEvent>()
            fileAppender.name = "File Appender"
            fileAppender.isAppend = true
            fileAppender.context = loggerFactory
            fileAppender.file = logFile.absolutePath
            fileAppender.encoder = fileEncoder
            fileAppender.rollingPolicy = rollingPolicy
            fileAppender.triggeringPolicy = triggeringPolicy
            // The fixed-window policy takes the active file name from its parent appender. The
            // policies are started before the appender so that they are running when the appender
            // starts.
            rollingPolicy.setParent(fileAppender)
            triggeringPolicy.start()
            rollingPolicy.start()
            fileAppender.start()
        }

        // Configure Logcat Logging
        val logcatEncoder = PatternLayoutEncoder()
        logcatEncoder.context = loggerFactory
        // Shorter than the file pattern, since logcat adds its own timestamp to each line.
        logcatEncoder.pattern = "[%thread] %msg%n"
        logcatEncoder.start()

        val logcatAppender = LogcatAppender()
        logcatAppender.context = loggerFactory
        logcatAppender.encoder = logcatEncoder
        logcatAppender.start()

        val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
        rootLogger.addAppender(logcatAppender)
        // With no log directory, the file appender stays null and output goes only to logcat.
        fileAppender?.apply { rootLogger.addAppender(this) }

        logger = rootLogger

        // The preference is read just this once, so changing it later has no effect until the
        // process starts again.
        logger.level = if (Preferences.shared.isVerboseLoggingEnabled) {
            Level.TRACE
        } else {
            Level.INFO
        }

        logger.info("----- Application onCreate -----")
        logger.info(
                "App Version: {}, OS Version: {} ({}) - API {}",
                "9.10.002",
                System.getProperty("os.version"),
                Build.VERSION.INCREMENTAL,
                Build.VERSION.SDK_INT
        )
        logger.info("Device: {}, Model: {}, Product {}", Build.DEVICE, Build.MODEL, Build.PRODUCT)
        // Prints logback's internal status, such as appender start errors, which is the only place
        // a failed file setup would show.
        StatusPrinter.print(loggerFactory)

        // Add an uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(mHandler)

        // super.onCreate runs last, after logging and the crash handler are in place.
        super.onCreate()
    }

    /**
     * Android fixes most of a channel's settings, such as sound, vibration and importance, once
     * the channel exists. Changes here therefore only reach fresh installs or a new channel id.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun configureNotificationChannels() {
        // Configure the Alarm Notifications Channel
        val alarmAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        val alarmChannel = NotificationChannel(
                alarmNotificationsChannelId,
                "Alarm Notifications",
                NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI, alarmAttributes)
            description = "Alarm Notifications"
        }

        // Register the channel
        val notificationManager =
                getSystemService(NotificationManager::class.java) ?: throw RuntimeException("Unable to get NotificationManager")
        // Calling this again with the same id does not recreate the channel, so it is harmless on
        // every launch.
        notificationManager.createNotificationChannel(alarmChannel)
    }

    /**
     * CameraX calls this when it first initialises, and gets back the default Camera2 backend.
     */
    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }

    /**
     * Android does not call onTerminate on production devices. This debug line is also filtered
     * out unless verbose logging set the level to TRACE.
     */
    override fun onTerminate() {
        super.onTerminate()
        logger.debug("Terminate")
    }
}
