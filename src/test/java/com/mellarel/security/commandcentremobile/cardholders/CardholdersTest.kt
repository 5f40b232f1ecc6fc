/*
 * Checks the cardholder screens against the app's built-in demo site on port 8917. A fresh site is
 * started and logged on before each test and stopped after it, and the resulting DefaultSession
 * supplies the search config and the request queue. Screens are driven through Robolectric, while
 * the get and post helpers talk to the demo server directly over HTTP. They either check what the
 * app changed there or change server state behind the app's back. Details screens are opened by
 * filling the shared DataStoreService as the search screen would, and the photo test feeds a
 * hand-built image to the camera fragment's capture callback.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.SearchView
import android.graphics.drawable.BitmapDrawable
import com.mellarel.security.commandcentremobile.await
import com.mellarel.security.commandcentremobile.idle
import com.mellarel.security.commandcentremobile.items.SearchResult
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.logOnToAFreshDemoSite
import com.mellarel.security.commandcentremobile.rowsOf
import com.mellarel.security.commandcentremobile.screenText
import com.mellarel.security.commandcentremobile.services.DataStoreService
import com.mellarel.security.commandcentremobile.services.DefaultRequestQueue
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.mellarel.security.commandcentremobile.stopTheDemoSite
import com.mellarel.security.commandcentremobile.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

/**
 * Cardholders on the built-in demo site: search, details, edit, spot check. The demo
 * operator is logged on through the app's own session, as the main menu would leave it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class])
class CardholdersTest {

    private val context get() = RuntimeEnvironment.getApplication()
    // a port of its own, so demo sites of other test classes running at the same time stay apart
    private val port = 8917
    /**
     * Every cardholder link and direct HTTP call is built on this base, so it must keep matching
     * the port above.
     */
    private val base = "http://localhost:$port"
    private lateinit var session: DefaultSession

    @Before
    fun logOn() {
        session = logOnToAFreshDemoSite(port)
    }

    @After
    fun stopDemo() = stopTheDemoSite(port)

    /**
     * Reads one JSON object from the demo server by GET; the Connection: close header asks the
     * server to drop the connection after the reply, and the whole body is read before parsing.
     */
    private fun get(path: String): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Connection", "close")
        return JSONObject(c.inputStream.use { String(it.readBytes()) })
    }

    /** The demo sends "authorised" as 1/0; the app reads a number or a boolean. */
    private fun authorised(cardholder: JSONObject) = cardholder.optInt("authorised") == 1 || cardholder.optBoolean("authorised")

    /**
     * Sends a JSON body with the given method and returns only the HTTP status code, without
     * reading the reply body; callers either assert on the code or ignore it.
     */
    private fun post(path: String, body: String, method: String = "POST"): Int {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Connection", "close")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode
    }

    /**
     * Flattens the screen text of all rows that rowsOf returns, so a check sees labels and values
     * from every row as one list.
     */
    private fun textOf(recyclerView: RecyclerView) = rowsOf(recyclerView).flatMap { screenText(it) }

    /** Opens details the way the search screen does: cardholder, config and mode in the data store. */
    private fun openDetails(cardholderId: Int, mode: Int = CardholderScreenOption.MANUAL_SEARCH): CardholderDetailsActivity {
        // The store is filled completely before the activity is built, since
        // buildActivity().setup() runs the whole start-up at once; the search config comes from
        // the logged-on session and is awaited here.
        val config = await(session.searchService.loadCardholderSearchConfig(), 60000, 20)
        val store = DataStoreService.getInstance()
        store.put(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY, Cardholder(Link("$base/api/cardholders/$cardholderId")))
        store.put(DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY, config)
        store.put(DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY, mode)
        // The move-to-zone entry is set to null explicitly, so no value left in the shared store
        // by an earlier test reaches this screen.
        store.put(DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY, null)
        return Robolectric.buildActivity(CardholderDetailsActivity::class.java).setup().get()
    }

    private fun detailsList(activity: Activity) = activity.findViewById<RecyclerView>(R.id.cardholderDetailsRecyclerView)

    @Test
    fun searchByNameListsMatchesWithThumbnails() {
        val activity = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup().get()
        val fragmentView = activity.mSearchFragment.requireView()
        val searchView = fragmentView.findViewById<SearchView>(R.id.searchView)
        val list = fragmentView.findViewById<RecyclerView>(R.id.cardholderSearchRecyclerView)
        // The search view stays transparent until its config has loaded, so alpha 1 is the sign
        // that searching is possible.
        waitFor("search config loads", 60000, 20) { searchView.alpha == 1f }

        searchView.setQuery("Emma", true)
        // Any item at all counts here; which names are listed is checked straight after.
        waitFor("results arrive", 60000, 20) { (list.adapter?.itemCount ?: 0) > 0 }
        assertTrue(textOf(list).contains("Emma Bennett"))
        assertFalse(textOf(list).contains("John Spears"))

        // the thumbnail batch for the rows on screen comes back as bitmaps
        val results = CardholderListSearchFragment::class.java.getDeclaredField("mSearchResults").apply { isAccessible = true }
        fun shownCardholders() = (results.get(activity.mSearchFragment) as SearchResult<*>).items.map { it as Cardholder }
        waitFor("thumbnail loads", 60000, 20) {
            // Each poll fetches the rows again before checking that every shown cardholder has a
            // thumbnail bitmap; the check covers all results, not just one.
            rowsOf(list)
            shownCardholders().all { it.thumbnailImage != null }
        }
        // and reaches the row's image switcher
        val switcher = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageSwitcher>(R.id.thumbnailImage)
        // Adapter position 1 holds the first result because position 0 is the padding row tapped
        // below; the switcher's children are searched for that cardholder's very bitmap object,
        // compared by identity.
        assertTrue((0 until switcher.childCount).any { ((switcher.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap === shownCardholders()[0].thumbnailImage })

        // a tap on the padding row above the results opens nothing
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle(20)
        // A null next started activity means the tap started no screen at all.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // a name nobody has says so in the banner
        searchView.setQuery("Nobody Here", true)
        // The no-results message is looked for in the banner's text, not in the list.
        val banner = fragmentView.findViewById<View>(R.id.bannerView)
        waitFor("no results banner", 60000, 20) {
            screenText(banner).contains(context.getString(R.string.item_search_no_results_found))
        }
    }

    @Test
    fun typingAfterTheSearchConfigFailedIsIgnored() {
        // the server goes away before the search screen asks for its config
        DemoSiteHost.sharedHost().stopServer()
        val activity = Robolectric.buildActivity(CardholderSearchActivity::class.java).setup().get()
        val fragment = activity.mSearchFragment
        val searchView = fragment.requireView().findViewById<SearchView>(R.id.searchView)
        val configSubscription = CardholderListSearchFragment::class.java.getDeclaredField("mCardholderSearchConfigSubscription").apply { isAccessible = true }
        // A null config subscription field is taken as the sign that the failed load has finished.
        waitFor("config load fails", 60000, 20) { configSubscription.get(fragment) == null }
        // the search controls stay hidden and typing does nothing
        assertEquals(0f, searchView.alpha)
        // onQueryTextChange still reports the text as handled by returning true, while the alpha
        // check above shows the controls never appeared.
        assertTrue(fragment.onQueryTextChange("Emma"))
    }

    @Test
    fun detailsShowProfileCardsGroupsCompetenciesRelationshipsAndPersonalData() {
        // Cardholder 2 on the demo site is the one whose cards, groups, competencies and personal
        // data are checked below.
        val activity = openDetails(2)
        val list = detailsList(activity)
        waitFor("cardholder loads", 60000, 20) { textOf(list).contains("John Spears") }
        val shown = textOf(list)
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.cardholder_details_cards)))
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.cardholder_details_access_groups)))
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.cardholder_details_competencies)))
        assertTrue(shown.toString(), shown.contains(context.getString(R.string.cardholder_details_personal_data_fields)))
        assertTrue(shown.toString(), shown.contains("+44 020 7946 0601"))
        assertTrue(shown.toString(), shown.contains("Northwind"))

        // the photo loads and opens full size in the viewer
        waitFor("photo loads", 60000, 20) {
            rowsOf(list)
            // The photo counts as loaded once the image view has a drawable; the view may not
            // exist until its row is laid out, hence the safe call.
            activity.findViewById<android.widget.ImageView>(R.id.imageView)?.drawable != null
        }
        activity.findViewById<View>(R.id.viewRippleEffect).performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(CardholderProfileImageViewerActivity::class.java.name, viewer.component?.className)
        // A non-null static sImageBitmap after the tap shows the photo was handed to the viewer.
        assertNotNull(CardholderProfileImageViewerActivity.sImageBitmap)
    }

    @Test
    fun aMoveOnTheServerShowsInTheDetails() {
        // Cardholder 3 is opened here; access zone 4, posted below, is the zone whose name the
        // final wait expects.
        val activity = openDetails(3)
        val list = detailsList(activity)
        waitFor("cardholder loads", 60000, 20) { textOf(list).contains("Emma Bennett") }
        // her relationship shows with its role
        assertTrue(textOf(list).contains(context.getString(R.string.cardholder_details_relationships)))
        assertTrue(textOf(list).toString(), textOf(list).contains("Manager"))

        // update_location must answer 204, a success status with no body.
        assertEquals(204, post("/api/cardholders/3/update_location", """{"accessZone":{"href":"$base/api/access_zones/4"}}"""))
        // the demo site reports a cardholder's update only when its update cookie moves, which a
        // move alone does not do: another client's edit moves it
        post("/api/cardholders/3", """{"authorised":true}""", "PATCH")
        waitFor("new zone shows", 60000, 20) { textOf(list).contains("Office Access Zone") }
    }

    @Test
    fun disableAndUndoReachTheServer() {
        val activity = openDetails(2)
        val list = detailsList(activity)
        // The row's button is found by its label text, so this string resource must match what the
        // details list shows.
        val disable = context.getString(R.string.action_disable_cardholder)
        waitFor("disable row shows", 60000, 20) { textOf(list).contains(disable) }

        // Only rows that have an R.id.button are kept, and the first whose text is the disable
        // label is tapped.
        rowsOf(list).flatMap { row -> listOfNotNull(row.findViewById<Button>(R.id.button)) }
            .first { it.text == disable }.performClick()
        val confirm = ShadowDialog.getLatestDialog()
        // The confirmation dialog's relativeLayoutItemOne is tapped to go ahead; the outcome is
        // then checked on the server itself, not only on screen.
        confirm.findViewById<View>(R.id.relativeLayoutItemOne).performClick()
        waitFor("cardholder disabled on the server", 60000, 20) { !authorised(get("/api/cardholders/2")) }
        val undo = context.getString(R.string.action_undo_disable_cardholder)
        waitFor("undo row shows", 60000, 20) { textOf(list).contains(undo) }
        // Once the cardholder is disabled, the list shows the undo row and the not-authorised
        // label together.
        assertTrue(textOf(list).contains(context.getString(R.string.cardholder_details_not_authorised)))

        rowsOf(list).flatMap { row -> listOfNotNull(row.findViewById<Button>(R.id.button)) }
            .first { it.text == undo }.performClick()
        // Undo is confirmed by reading the cardholder back from the server until authorised is
        // true again.
        waitFor("cardholder authorised again", 60000, 20) { authorised(get("/api/cardholders/2")) }
    }

    /** The screen's action bar menu, as the toolbar shows it. */
    private fun menuOf(activity: Activity) = activity.findViewById<Toolbar>(R.id.action_bar).menu

    @Test
    fun aCapturedPhotoIsSentAndAFailedCaptureLeavesTheCameraUsable() {
        val activity = openDetails(2)
        val list = detailsList(activity)
        waitFor("cardholder loads", 60000, 20) { textOf(list).contains("John Spears") }
        // The edit item is awaited in the toolbar menu before the action is run, since the menu
        // only offers it once the loaded cardholder can be edited.
        waitFor("photo is editable", 60000, 20) { menuOf(activity).findItem(R.id.cardholder_edit) != null }
        menuOf(activity).performIdentifierAction(R.id.cardholder_edit, 0)
        idle(20)
        activity.findViewById<View>(R.id.takePhoto).performClick()
        idle(20)
        // The takePhoto click adds the camera fragment under CaptureCardholderPhotoFragment.TAG,
        // where it is found after the looper has run.
        val camera = activity.supportFragmentManager.findFragmentByTag(CaptureCardholderPhotoFragment.TAG) as CaptureCardholderPhotoFragment

        // the camera fails once: the stream of captured photos must stay open
        capturedCallback(camera).onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "no camera", null))
        // Running the looper lets the error be handled before the camera is opened a second time.
        idle(20)

        activity.findViewById<View>(R.id.takePhoto).performClick()
        idle(20)
        // The fragment is looked up again after the second click, so the callback is built against
        // whichever fragment the tag now names.
        val camera2 = activity.supportFragmentManager.findFragmentByTag(CaptureCardholderPhotoFragment.TAG) as CaptureCardholderPhotoFragment
        // A 640 by 480 JPEG is handed to the success path, as the camera would hand a captured
        // frame.
        capturedCallback(camera2).onCaptureSuccess(jpegImage(640, 480))
        // Save is awaited until enabled, which happens only after the captured photo has been
        // taken in as an edit.
        waitFor("save is offered", 60000, 20) { menuOf(activity).findItem(R.id.cardholder_save)?.isEnabled == true }
        menuOf(activity).performIdentifierAction(R.id.cardholder_save, 0)
        // the PATCH succeeded: editing ends and the screen reports the saved change to the list
        waitFor("photo saved", 60000, 20) { menuOf(activity).findItem(R.id.cardholder_edit) != null }
        activity.finish()
        // The result code read after finish() must be RESULT_CHANGES_SAVED, the value the list
        // screen is given.
        assertEquals(CardholderDetailsActivity.RESULT_CHANGES_SAVED, shadowOf(activity).resultCode)
    }

    /**
     * The camera hands its picture to the fragment's capture callback; here the test hands it one,
     * built by the fragment's own capture click.
     */
    private fun capturedCallback(fragment: CaptureCardholderPhotoFragment): ImageCapture.OnImageCapturedCallback {
        // The overlay gets an exact 1080 by 1920 measure and layout, a full-screen size, before it
        // is passed to the callback's constructor, so it does not reach the callback with zero
        // size.
        val overlay = fragment.requireView().findViewById<CaptureCardholderPhotoOverlayView>(R.id.capturePhotoOverlayView)
        overlay.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 1080, 1920)
        // The callback is the anonymous object that onCapturePhotoClicked creates, found by its
        // binary class name; if that method declares its objects differently, this lookup fails
        // with ClassNotFoundException.
        val type = Class.forName(CaptureCardholderPhotoFragment::class.java.name + "\$onCapturePhotoClicked\$1")
        val constructor = type.declaredConstructors.single().apply { isAccessible = true }
        // Each constructor parameter is filled by type: the fragment, the overlay, and null for
        // anything else, so any other captured value reaches the callback as null.
        val args = constructor.parameterTypes.map { p ->
            when {
                p.isAssignableFrom(CaptureCardholderPhotoFragment::class.java) -> fragment
                p.isAssignableFrom(CaptureCardholderPhotoOverlayView::class.java) -> overlay
                else -> null
            }
        }
        return constructor.newInstance(*args.toTypedArray()) as ImageCapture.OnImageCapturedCallback
    }

    private fun jpegImage(width: Int, height: Int): ImageProxy {
        // A bitmap filled with one colour is compressed to JPEG at quality 90, so the bytes are a
        // real, decodable JPEG of the requested size.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3498DB.toInt()) }
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The whole JPEG file is carried in one plane's buffer, as a JPEG ImageProxy holds it;
        // strides mean nothing for compressed data and are left at 0.
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        return object : ImageProxy {
            /**
             * Closing does nothing, and the crop rect always covers the whole image, so the proxy
             * asks for no cropping.
             */
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, width, height)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = ImageFormat.JPEG
            override fun getHeight() = height
            override fun getWidth() = width
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
            /**
             * No image info is supplied: asking for it throws UnsupportedOperationException, and
             * getImage returns null.
             */
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage() = null
        }
    }

    @Test
    fun spotCheckGrantAndDenyAreQueuedAndSent() {
        val details = openDetails(2)
        waitFor("cardholder loads", 60000, 20) { textOf(detailsList(details)).contains("John Spears") }
        val store = DataStoreService.getInstance()

        // Each challenge is opened through the spot-check button; the started intent is checked to
        // target the challenge screen, and that screen is then built from the same intent so it
        // gets the same extras.
        fun openChallenge(): CardholderChallengeActivity {
            details.findViewById<View>(R.id.floatingActionButtonSpotCheck).performClick()
            val intent = shadowOf(details).nextStartedActivity
            assertEquals(CardholderChallengeActivity::class.java.name, intent.component?.className)
            return Robolectric.buildActivity(CardholderChallengeActivity::class.java, intent).setup().get()
        }
        // The cast to DefaultRequestQueue gives access to queueCount; a count of 0 is taken to
        // mean the queued grant or deny has been sent.
        val queue = session.requestQueueService as DefaultRequestQueue

        // grant: one tap on Passed
        val grant = openChallenge()
        val grantList = grant.findViewById<RecyclerView>(R.id.notesRecyclerView)
        rowsOf(grantList)
        grant.findViewById<View>(R.id.relativeLayoutPassButton).performClick()
        // One tap on the pass button finishes the screen at once, with RESULT_OK and a PASS
        // challenge type in the result intent.
        assertTrue(grant.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(grant).resultCode)
        assertEquals(CardholderChallengeActivity.ChallengeType.PASS, shadowOf(grant).resultIntent.getSerializableExtra("CHALLENGE_TYPE"))
        waitFor("grant sent", 60000, 20) { queue.queueCount == 0 }

        // deny: Failed, a reason, a note, save
        val deny = openChallenge()
        val denyList = deny.findViewById<RecyclerView>(R.id.notesRecyclerView)
        rowsOf(denyList)
        deny.findViewById<View>(R.id.relativeLayoutFailButton).performClick()
        idle(20)
        // The reason rows are searched after the fail tap has been idled, and the row whose text
        // contains Other is chosen.
        rowsOf(denyList).first { screenText(it).contains("Other") }.performClick()
        // at the limit ("Other", CRLF and the note make 1024), a word typed with its trailing
        // space is cut away again
        val note = deny.findViewById<EditText>(R.id.editTextAddNote)
        note.setText("x".repeat(1017))
        note.append("word ")
        // Appending the 5 characters of word plus space would bring the counted total from 1024 to
        // 1029, so the field must come back to exactly the 1017 x's.
        assertEquals("x".repeat(1017), note.text.toString())
        note.setText("Badge photo does not match")
        // save is called directly, passing the note field as its view.
        deny.save(deny.findViewById(R.id.editTextAddNote))
        assertEquals(CardholderChallengeActivity.ChallengeType.FAIL, shadowOf(deny).resultIntent.getSerializableExtra("CHALLENGE_TYPE"))
        waitFor("deny sent", 60000, 20) { queue.queueCount == 0 }
    }
}
