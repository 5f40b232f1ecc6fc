/*
 * Builds the main menu as a sectioned list, adding entries only for features the session reports a
 * URL for and for the item searches its search service offers. Sections are gathered into
 * mMenuSections in onCreate, and the RecyclerViewTableAdapter reads section counts, row counts and
 * row bindings back through the adapter interface methods at the end of the file. Each resume
 * rechecks push notification state and toggles two banner messages; the delayed token check it
 * starts is cancelled on pause. A row tap runs its item's action once until the next resume, the
 * home button logs off, and back sends the task to the background.
 */
package com.mellarel.security.commandcentremobile.mainMenu

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.alarms.AlarmListActivity
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchActivity
import com.mellarel.security.commandcentremobile.common.BannerController
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter.IndexPath
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface
import com.mellarel.security.commandcentremobile.common.ToggleableBannerMessage
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.items.ItemSearchActivity
import com.mellarel.security.commandcentremobile.items.ItemSearchMetadata
import com.mellarel.security.commandcentremobile.login.LoginActivity
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.Session
import com.mellarel.security.commandcentremobile.tagboards.TagboardContainerActivity

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscription
import rx.functions.Action3

class MainMenuActivity : CenterTitleActivity(), RecyclerViewTableAdapterInterface {
    companion object {
        private val LOG = LoggerFactory.getLogger(MainMenuActivity::class.java)
    }

    /**
     * Taken from the service locator in init, so it is already set before onCreate reads features
     * and searches from it.
     */
    private val mSession: Session
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: RecyclerViewTableAdapter
    /**
     * Set by the first row tap and cleared only in onResume, so further taps are dropped while the
     * launched activity opens.
     */
    private var mIgnoreClicks: Boolean = false

    /**
     * Created in onCreate and dereferenced with !! afterwards, so the lifecycle methods that use
     * them must run after onCreate.
     */
    private var mNotificationDisabledMessage: ToggleableBannerMessage? = null
    private var mFirebaseTokenMessage: ToggleableBannerMessage? = null
    /**
     * Held so onPause can cancel a token check that has not fired yet.
     */
    private var mTokenCheckSubscription: Subscription? = null

    /**
     * Shared binder for every row; the cast holds because every section here is built with
     * MainMenuViewHolder.
     */
    private val mBasicViewHolderBinder = Action3<MenuItem, RecyclerView.ViewHolder, IndexPath> { item, holder, _ ->
        val vh = holder as MainMenuViewHolder
        vh.textView.text = item.name
        val icon = vh.icon
        icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainMenuActivity, R.color.colorPrimary))
        icon.setImageResource(item.iconResourceId)
        // Shows the spacer only on the section's last row, separating it from the next section.
        vh.setLastInSection(item.isLastInSection())
    }

    /**
     * All three sections use the same layout and holder. Only showCardReaderSection adds or
     * removes mCardReaderSection in this list, and nothing here adds items to it.
     */
    private val mTopSection = MenuSection("topSection", R.layout.viewholder_mainmenu) { v -> MainMenuViewHolder(v) }
    private val mItemSearchSection = MenuSection("itemSearchSection", R.layout.viewholder_mainmenu) { v -> MainMenuViewHolder(v) }
    private val mCardReaderSection = MenuSection("cardReaderSection", R.layout.viewholder_mainmenu) { v -> MainMenuViewHolder(v) }
    /**
     * A section's position in this list is the section index the adapter passes back to the
     * interface methods.
     */
    private val mMenuSections = ArrayList<MenuSection>()

    init {
        mSession = ServiceLocator.session
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        val aBar2 = actionBar
        val aBar = supportActionBar

        // The logout icon goes on the framework action bar if one exists, otherwise on the support
        // action bar.
        if (aBar2 != null){
            aBar2.setHomeAsUpIndicator(R.drawable.ic_logout_white)
        }
        else if (aBar != null)
            aBar.setHomeAsUpIndicator(R.drawable.ic_logout_white)
        Util.setDisplayHomeAsUpEnabled(true, this)

        mRecyclerView = findViewById(R.id.mainmenu_toprecyclerview)
        mAdapter = RecyclerViewTableAdapter(mRecyclerView, this)
        mRecyclerView.adapter = mAdapter

        val bannerView = findViewById<RelativeLayout>(R.id.bannerView)
        val bannerController = BannerController(bannerView)
        mNotificationDisabledMessage = ToggleableBannerMessage(bannerController, getString(R.string.notifications_are_disabled))
        mFirebaseTokenMessage = ToggleableBannerMessage(bannerController, getString(R.string.notifications_could_not_get_fcm_token))

        // A non-null URL for a feature means the server offers it; without one the entry is left
        // out.
        if (mSession.urlForFeature("alarms", "alarms") != null) {
            mTopSection.addItem(getString(R.string.title_alarms_list), R.drawable.ic_alarm, null, mBasicViewHolderBinder) { _ ->
                val intent = Intent(this, AlarmListActivity::class.java)
                startActivity(intent)
            }
        }
        if (mSession.urlForFeature("cardholders", "cardholders") != null) {
            mTopSection.addItem(getString(R.string.title_cardholders), R.drawable.ic_cardholder, null, mBasicViewHolderBinder) { _ ->
                val intent = Intent(this, CardholderSearchActivity::class.java)
                startActivity(intent)
            }
        }
        if (mSession.urlForFeature("tagboards", "monitor") != null) {
            mTopSection.addItem(getString(R.string.title_evacuation), R.drawable.ic_tagboard, null, mBasicViewHolderBinder) {_ ->
                val intent = Intent(this, TagboardContainerActivity::class.java)
                startActivity(intent)
            }
        }
        // Empty sections are never added, so an account with none of these features shows no empty
        // top section.
        if (mTopSection.itemCount > 0) {
            mMenuSections.add(mTopSection)
        }

        val searches = mSession.searchService.getAvailableItemSearches(this)
        Stream.of(searches).sorted().forEach { metadata ->
            if (metadata.identifier == "readers") {
                if (mSession.configuration?.has("version") == true) {
                    val v = mSession.configuration!!.optString("version")
                    val comp = Util.ServerVersionComparator()
                    if (comp.compare(v, "1.0.0.0") != 0) { // version other than 1.0.0.0
                        if (comp.compare(v, "7.70.0.0") == -1) // earlier than 7.70
                            return@forEach // exclude the entry
                    }
                }
            }
            // The row action sends the attached metadata to ItemSearchActivity as JSON in the
            // "item" extra.
            mItemSearchSection.addItem(metadata.getName(this), getIconResourceId(metadata.identifier), metadata, mBasicViewHolderBinder) { item ->
                if (item.`object` !is ItemSearchMetadata) throw FatalError("Misconfigured menu item, must have ItemSearchMetadata attached")
                val intent = Intent(this, ItemSearchActivity::class.java)
                intent.putExtra("item", (item.`object` as ItemSearchMetadata).toJson().toString())
                startActivity(intent)
            }
        }
        if (mItemSearchSection.itemCount > 0) {
            mMenuSections.add(mItemSearchSection)
        }
        // A fresh adapter is attached after both sections are filled, and it is the one later
        // notified of changes.
        mAdapter = RecyclerViewTableAdapter(mRecyclerView, this)
        mRecyclerView.adapter = mAdapter
    }

    /**
     * With mobile notifications off in the session, both banners are hidden and no token request
     * or timer is started.
     */
    private fun checkMobileNotificationStatus() {
        if (!mSession.areMobileNotificationsEnabled()) {
            mFirebaseTokenMessage!!.setVisible(false)
            mNotificationDisabledMessage!!.setVisible(false)
            return
        }

        // Check FCM token allocation
        val pushNotificationService = ServiceLocator.sharedLocator.pushNotificationService
        pushNotificationService.requestFirebaseToken()
        // Waits five seconds on the main thread for the token request to finish, then shows the
        // token banner only if the token is still null; first() keeps it to a single check.
        mTokenCheckSubscription = Observable.timer(5, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()).first().subscribe { _ ->
            val showPushError = (pushNotificationService.firebaseToken == null)
            mFirebaseTokenMessage!!.setVisible(showPushError)
        }

        // Check device level notification status
        val notificationManager = NotificationManagerCompat.from(this)
        val areDeviceNotificationsDisabled = !notificationManager.areNotificationsEnabled()
        mNotificationDisabledMessage!!.setVisible(areDeviceNotificationsDisabled)
    }

    /**
     * Runs on every return to the menu, so the banners follow any change the user made in system
     * settings meanwhile.
     */
    public override fun onResume() {
        super.onResume()
        mIgnoreClicks = false
        checkMobileNotificationStatus()
        val pushService = ServiceLocator.sharedLocator.pushNotificationService
        // A pending alarm notification has its details shown on top of the menu.
        if (pushService.hasAlarmNotification()) {
            pushService.displayAlarmNotificationDetails(this)
        }
    }

    /**
     * Cancelling here keeps the delayed check from updating the banner after the menu has left the
     * screen.
     */
    public override fun onPause() {
        super.onPause()
        mTokenCheckSubscription?.unsubscribe()
        mTokenCheckSubscription = null
    }

    /**
     * Adds or removes the card reader section only when that changes the list, so repeated calls
     * with the same value cause no refresh.
     */
    private fun showCardReaderSection(show: Boolean) {
        if (show && !mMenuSections.contains(mCardReaderSection)) {
            mMenuSections.add(mCardReaderSection)
            mAdapter.notifyDataSetChanged()
        } else if (!show && mMenuSections.contains(mCardReaderSection)) {
            mMenuSections.remove(mCardReaderSection)
            mAdapter.notifyDataSetChanged()
        }
    }

    @Suppress("KDocMissingDocumentation")
    @DrawableRes
    private fun getIconResourceId(itemSearchIdentifier: String): Int {
        // Unknown identifiers fall through to a warning and the generic search icon rather than
        // failing.
        when (itemSearchIdentifier) {
            "accessZones" -> return R.drawable.ic_access_zone
            "alarmZones" -> return R.drawable.ic_alarm_zone
            "doors" -> return R.drawable.ic_door
            "fenceZones" -> return R.drawable.ic_fence_zone
            "macros" -> return R.drawable.ic_macros
            "readers" -> return R.drawable.ic_readers_icon
        }
        LOG.warn("No icon for menu entry {}", itemSearchIdentifier)
        return R.drawable.ic_search
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {

        when (item.itemId) {
            // The home button logs off; the completion runnable opens LoginActivity in a cleared
            // task, so back cannot return to the menu, and sets the restore-previous-session extra
            // to false.
            android.R.id.home -> mSession.logoff(this, true, Runnable {
                val mainMenuIntent = Intent(this@MainMenuActivity, LoginActivity::class.java)
                mainMenuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                mainMenuIntent.putExtra("com.mellarel.security.commandcentremobile.LoginActivity.INTENT_SHOULD_RESTORE_PREVIOUS_SESSION", false)
                startActivity(mainMenuIntent)
            })
            R.id.mainmenu_diagnostics -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
        }
        // Reports every item as handled, including ids not matched above.
        return true
    }


    /**
     * Only the first press of the back key goes to the dispatcher; repeats from holding the key
     * fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onBackPressedDispatcher.onBackPressed()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.mainmenu_menu, menu)
        return true
    }

    /**
     * Hides both banners as the activity goes, leaving none showing on the shared banner
     * controller.
     */
    override fun onDestroy() {
        super.onDestroy()
        mNotificationDisabledMessage!!.setVisible(false)
        mFirebaseTokenMessage!!.setVisible(false)
    }

    /**
     * Registers one holder type per section, keyed by the section's index in mMenuSections.
     */
    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        for ((i, it) in mMenuSections.withIndex()) {
            adapter.registerViewHolderForSection(it.layoutResourceId, it.viewHolderClass,  i)
        }
    }

    /**
     * Binding is handed to the menu item at that row, which calls the binder given when it was
     * added.
     */
    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        val section = mMenuSections[indexPath.section]
        section.getItem(indexPath.row).bindViewHolder(holder, indexPath)
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        val sec = mMenuSections[section]
        return sec.itemCount
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return mMenuSections.size
    }

    /**
     * Runs the selected item's action, which starts the matching activity.
     */
    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: IndexPath) {
        if (mIgnoreClicks) { // don't cause double clicks to happen
            return
        }
        mIgnoreClicks = true
        val section = mMenuSections[indexPath.section]
        section.getItem(indexPath.row).didSelect()
    }

    /**
     * Back moves the whole task to the background instead of finishing the menu, so it stays
     * logged in when reopened.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            moveTaskToBack(true)
        }
    }
}
