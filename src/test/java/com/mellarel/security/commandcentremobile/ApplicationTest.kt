/*
 * Creates the app's own Application directly and calls its protected attachBaseContext through
 * reflection. It then expects onCreate to throw FatalError with the message "Application corrupt".
 * The runner's application is the plain Android one, so the app's own onCreate runs only inside
 * the assertion.
 */
package com.mellarel.security.commandcentremobile

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The real Application refuses to start a package that is not signed with the app's certificate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApplicationTest {
    @Test
    fun unsignedPackageIsRefused() {
        // Firebase is started and the service locator reset before the Application is created, so
        // onCreate starts from a fresh state.
        startFirebase(RuntimeEnvironment.getApplication())
        resetServiceLocator()
        val app = Application()
        ReflectionHelpers.callInstanceMethod<Any>(app, "attachBaseContext",
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication().baseContext))
        val error = assertThrows(FatalError::class.java) { app.onCreate() }
        assertEquals("Application corrupt", error.message)
    }
}
