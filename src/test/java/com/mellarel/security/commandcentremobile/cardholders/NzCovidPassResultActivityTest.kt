/*
 * Builds NzCovidPassResultActivity twice under Robolectric from hand-made intents and reads back
 * the text on screen. The first intent carries a contents extra and two links, and the test checks
 * the status heading comes first, followed by the name, birth date and save button. The second
 * carries only an errorMessage extra, and the test checks that message is the only text left and
 * that the details layout is gone.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.content.Intent
import android.view.View
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

/** The result screen as cardholder details opens it, for a verified pass and for a refused code. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class NzCovidPassResultActivityTest {

    @Test
    fun showsTheVerifiedPassOrTheReasonItWasRefused() {
        val context = RuntimeEnvironment.getApplication()
        // The two links only need to be present as extras, since this test never taps save.
        val verified = Intent(context, NzCovidPassResultActivity::class.java)
            .putExtra("contents", NzCovidPassContents("Jack", "Sparrow", "1960-04-16", Date(1951416330000L)))
            .putExtra("modifyCardholderLink", "http://localhost:8902/api/cardholders/5")
            .putExtra("competencyDefinitionLink", "http://localhost:8902/api/competencies/1")
        // setup() takes the activity through create, start and resume, so the views are filled
        // before they are read.
        val pass = Robolectric.buildActivity(NzCovidPassResultActivity::class.java, verified).setup().get()
        val shown = screenText(pass.findViewById(android.R.id.content))
        assertEquals("Valid NZ COVID Pass", shown[0])
        assertTrue(shown.toString(), shown.containsAll(listOf("Jack Sparrow", "1960-04-16", "Save to competency")))

        // The refusal intent has no contents extra, so the screen has only the message to show.
        val refused = Intent(context, NzCovidPassResultActivity::class.java)
            .putExtra("errorMessage", "This pass was not issued by the Ministry of Health.")
        val error = Robolectric.buildActivity(NzCovidPassResultActivity::class.java, refused).setup().get()
        // Comparing the whole list, rather than using containsAll, also proves no name, date or
        // save text is left visible beside the error.
        assertEquals(listOf("This pass was not issued by the Ministry of Health."), screenText(error.findViewById(android.R.id.content)))
        // The details layout must be GONE and not merely empty, so it takes no space under the
        // message.
        assertEquals(View.GONE, error.findViewById<View>(R.id.nzCovidPassDetailsLayout).visibility)
    }
}
