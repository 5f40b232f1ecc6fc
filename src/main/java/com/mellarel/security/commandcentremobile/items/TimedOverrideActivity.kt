/*
 * Shows a screen for sending an override command for one item, in one of two modes: BASIC, headed
 * by the command group's name, or TIMED, which runs until an end time the user picks. onCreate
 * reads the command group, item and section name from intent extras and sets a default end time.
 * It then hands a RecyclerViewTableAdapter this activity as its data source, and the adapter calls
 * back for section counts, view holders and binding. A tap first updates the selected mode; a tap
 * on the override row then picks the matching command and POSTs it. mCommandInProgress is shared
 * by the request path, the selection handler and enableNavigation.
 */
package com.mellarel.security.commandcentremobile.items

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.NumberPicker
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import java.util.Calendar
import java.util.EnumSet
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Acts as the table adapter's data source and tap handler, with the fixed sections in Sections and
 * exactly one row in each.
 */
class TimedOverrideActivity: CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(TimedOverrideActivity::class.java)

        private const val TAG = "TimedOverrideActivity"

        /**
         * Called from both the success and the error path of the override request; it turns the
         * home button back on and clears the in-progress flag so taps take effect again.
         */
        private fun enableNavigation(that: TimedOverrideActivity) {
            val actionBar = that.supportActionBar
            actionBar?.setHomeButtonEnabled(true)
            that.mCommandInProgress = false

        }
    }

    /**
     * Each ordinal is a section index and, because every section has one row, also the position of
     * its child view. COUNT is last, so its ordinal (4) is the section count.
     */
    private enum class Sections {
        DETAILS,
        MODE_NEXT,
        MODE_DATE_TIME,
        OVERRIDE,
        COUNT
    }

    private val mSession = ServiceLocator.session

    private lateinit var mParentClass : Class<*>
    private lateinit var mItem : FTItem

    private lateinit var mOverrideSectionName : String
    private lateinit var mOverrideCommandGroup : CommandGroup

    /**
     * Compared with equality against each command's commandType, so it holds exactly one type at a
     * time.
     */
    private var mSelectedOverrideMode = EnumSet.of(CommandType.BASIC)
    private lateinit var mOverrideEndTime: Calendar

    /**
     * While true, row taps change nothing and a second override request cannot start.
     */
    private var mCommandInProgress = false

    private lateinit var mAdapter : RecyclerViewTableAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timed_override)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        val loadingIndicator = findViewById<ProgressBar>(R.id.timedoverrideLoadingIndicator)
        loadingIndicator.visibility = View.VISIBLE

        mCommandInProgress = false

        try {

            JSONObject.NULL

            // The "command", "name" and "item" extras are required: a missing one fails at !!, and
            // malformed JSON becomes a FatalError.
            val commandJsonObject = JSONObject(intent.getStringExtra("command")!!)
            mOverrideCommandGroup = CommandGroup(commandJsonObject)
            mOverrideSectionName = intent.getStringExtra("name")!!
            // Only the presence of "accessFlag" matters, not its value; the chosen class is what
            // the back handler returns to.
            mParentClass = if (intent.hasExtra("accessFlag")) {
                AccessZoneDetailsActivity::class.java
            } else {
                ItemDetailsActivity::class.java
            }
            mItem = FTItem(JSONObject(intent.getStringExtra("item")!!))
        } catch (e: JSONException) {
            throw FatalError("Unexpected JSONException", e)
        }

        // Default to the start of the next hour
        val overrideEndTime: Calendar = Calendar.getInstance()
        // Moves to the top of the next hour, for example 14:20 plus 40 minutes gives 15:00, and
        // 14:00 plus 60 minutes gives 15:00.
        overrideEndTime.add(Calendar.MINUTE, 60-overrideEndTime.get(Calendar.MINUTE))
        overrideEndTime.set(Calendar.SECOND, 0)
        mOverrideEndTime = overrideEndTime

        // Set up RecyclerView
        val recyclerView = findViewById<RecyclerView>(R.id.timedoverride_recyclerview)
        mAdapter = RecyclerViewTableAdapter(recyclerView, this)
        recyclerView.adapter = mAdapter

        mSelectedOverrideMode = EnumSet.of(CommandType.BASIC)

        // Show RecyclerView, Hide loading indicator
        recyclerView.visibility = View.VISIBLE
        loadingIndicator.visibility = View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
            }
        }
        return true
    }

    /**
     * Only MODE_NEXT has a header. It is null when the group has no name; an empty section name
     * (the empty regex matches only "") gives the group name alone, otherwise "section group", for
     * example "Door" and "Lock" give "Door Lock".
     */
    private fun titleForSectionHeader(section: Int): String? {
        return when(section) {
            Sections.MODE_NEXT.ordinal -> {
                if (mOverrideCommandGroup.name == null) {
                    null
                } else {
                    if (mOverrideSectionName.matches(Regex(""))) mOverrideCommandGroup.name else java.lang.String.format("%s %s", mOverrideSectionName, mOverrideCommandGroup.name)
                }
            }
            else -> null
        }
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        adapter.registerViewHolderForSection(R.layout.viewholder_singleline_withheader, {parent -> LabelViewHolder(parent)}, Sections.DETAILS.ordinal)
        adapter.registerViewHolderForSection(R.layout.viewholder_singleline_selectable, {parent -> NextScheduleViewHolder(parent)}, Sections.MODE_NEXT.ordinal)
        adapter.registerViewHolderForSection(R.layout.relative_timepicker, {parent -> TimePickerViewHolder(parent)}, Sections.MODE_DATE_TIME.ordinal)
        adapter.registerViewHolderForSection(R.layout.itemview_item_details_override_view_holder, {parent-> GroupOverrideViewHolder(parent)}, Sections.OVERRIDE.ordinal)
    }

    /**
     * Returns 4, one per real section.
     */
    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return Sections.COUNT.ordinal
    }

    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return 1
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // Converts the index back to the enum; the index is always below COUNT because of
        // numberOfSectionsInRecyclerView.
        val section = Sections.values()[indexPath.section]
        when(section) {
            Sections.DETAILS -> {
                val holder = viewHolder as LabelViewHolder
                holder.setName(mItem.name ?: "Item")
            }
            Sections.MODE_NEXT -> {
                val holder = viewHolder as NextScheduleViewHolder
                // The !! throws when titleForSectionHeader returns null, that is when the group
                // has no name.
                holder.setHeader(titleForSectionHeader(indexPath.section)!!)
                // Binding shows BASIC as selected, matching the default mode set in onCreate.
                holder.select(true)
            }
            Sections.MODE_DATE_TIME -> {
                val holder = viewHolder as TimePickerViewHolder

                // The picker starts hidden until the MODE_DATE_TIME row is tapped.
                holder.setUntilDateHidden(true, mOverrideEndTime)

                // With zero hours the minutes cannot be zero, so a zero-length timed override
                // cannot be picked.
                holder.hoursPicker.setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                    if (newVal == 0) {
                        holder.minutesPicker.minValue = 1
                    } else {
                        holder.minutesPicker.minValue = 0
                    }
                    holder.minutesPicker.invalidate()

                    // The end time is now plus the picked hours and minutes, with seconds cleared;
                    // for example at 09:15:30 with 2 hours and 30 minutes it becomes 11:45:00.
                    // This replaces the top-of-hour default.
                    val newOverrideEndTime = Calendar.getInstance().clone() as Calendar
                    newOverrideEndTime.add(Calendar.HOUR_OF_DAY, newVal)
                    newOverrideEndTime.add(Calendar.MINUTE, holder.minutesPicker.value)
                    newOverrideEndTime.set(Calendar.SECOND, 0)
                    mOverrideEndTime = newOverrideEndTime
                    holder.setUntilDateTimeLabelText(newOverrideEndTime)
                })

                // Same calculation as the hours listener, starting from the new minutes value.
                holder.minutesPicker.setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker, oldVal, newVal ->
                    val newOverrideEndTime = Calendar.getInstance()
                    newOverrideEndTime.add(Calendar.MINUTE, newVal)
                    newOverrideEndTime.add(Calendar.HOUR_OF_DAY, holder.hoursPicker.value)
                    newOverrideEndTime.set(Calendar.SECOND, 0)
                    mOverrideEndTime = newOverrideEndTime
                    holder.setUntilDateTimeLabelText(newOverrideEndTime)
                })

                holder.setDividerColor(holder.minutesPicker, Color.DKGRAY)
                holder.setDividerColor(holder.hoursPicker, Color.DKGRAY)
            }
            Sections.OVERRIDE -> {
                val holder = viewHolder as GroupOverrideViewHolder
                holder.setName(getString(R.string.item_override_action_override))
            }
            else -> throw FatalError("Unhandled Section $section")
        }
    }

    /**
     * The mode change is applied on every tap. The rest runs only for the override row and only
     * when no request is pending.
     */
    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        selectOverrideMode(recyclerView, viewHolder, indexPath)

        if (indexPath.section != Sections.OVERRIDE.ordinal || mCommandInProgress) {
            return
        }

        val holder = viewHolder as GroupOverrideViewHolder

        // A TIMED override whose end time is already past only shows a warning; nothing is sent.
        // The end time can fall behind while the screen stays open.
        val hasInvalidEndTime = mSelectedOverrideMode.contains(CommandType.TIMED) && mOverrideEndTime.before(Calendar.getInstance())
        if (hasInvalidEndTime) {

            Util.showAlertWithMessage(this as Activity, null, getString(R.string.item_override_invalid_time_warning))

        } else {
            // An ungrouped command arrives without member commands and is itself the command.
            var command: Command = if (mOverrideCommandGroup.commands.isEmpty()) mOverrideCommandGroup else Command()
            // Takes the first member command whose type set equals the selected mode. If none
            // matches, command stays the empty Command(), and the href check below decides whether
            // anything is sent.
            for (_command in mOverrideCommandGroup.commands) {
                if (_command.commandType == mSelectedOverrideMode) {
                    command = _command
                    break
                }
            }

            val jsonObject = JSONObject()
            try {
                // Only timed commands get an "endTime" field; otherwise the POST body is an empty
                // JSON object.
                if (command.commandType.contains(CommandType.TIMED)) {
                    jsonObject.put("endTime", Util.stringFromDate(mOverrideEndTime.time))
                }
            } catch (e: JSONException) {
                throw FatalError("Unexpected JSONException", e)
            }

            // Without a URL nothing is sent and the indicator never starts.
            if (command.href?.url != null) {

                holder.startIndicator()

                // Disable back button
                mCommandInProgress = true
                // Sets the flag and disables the home button before the request so taps cannot
                // start a second one.
                val actionBar = supportActionBar
                actionBar?.setHomeButtonEnabled(false)

                val uri = command.href.url!!
                // The response is passed through ExpectHttpStatusCode(204). On success the screen
                // goes back through the dispatcher, which runs onBackPressedCallback. On error the
                // message is logged and the indicator is reset so the user can retry.
                mSession.request(uri, "POST", jsonObject)
                        .lift(ExpectHttpStatusCode(204))
                        .subscribe(
                                { response ->
                                    holder.stopIndicator()
                                    enableNavigation(this)
                                    onBackPressedDispatcher.onBackPressed()
                                }, { error ->
                            LOG.info("{}: {}", TAG, error.message)
                            enableNavigation(this)
                            holder.resetIndicator()
                        }
                        )
            }
        }
    }

    /**
     * Ignored while a request is pending. Taps on DETAILS or OVERRIDE leave the mode as it is.
     */
    private fun selectOverrideMode(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        if (mCommandInProgress) {
            return
        }

        if (indexPath.section == Sections.DETAILS.ordinal) {

        } else if (indexPath.section == Sections.MODE_NEXT.ordinal) {
            mSelectedOverrideMode = EnumSet.of(CommandType.BASIC)
            val nso = viewHolder as NextScheduleViewHolder
            nso.select(true)

            // Finds the other row by using the section ordinal as its child position. This relies
            // on one row per section, all laid out in order as children.
            val vh1 = recyclerView.getChildViewHolder(recyclerView.getChildAt(Sections.MODE_DATE_TIME.ordinal)) as TimePickerViewHolder
            vh1.setUntilDateHidden(true, mOverrideEndTime)

        } else if (indexPath.section == Sections.MODE_DATE_TIME.ordinal) {
            // Choosing the timed mode shows the picker with the current end time and clears the
            // BASIC row's selection.
            mSelectedOverrideMode = EnumSet.of(CommandType.TIMED)
            val untilPickerViewHolder = viewHolder as TimePickerViewHolder
            untilPickerViewHolder.setUntilDateHidden(false, mOverrideEndTime)

            val vh1 = recyclerView.getChildViewHolder(recyclerView.getChildAt(Sections.MODE_NEXT.ordinal)) as NextScheduleViewHolder
            vh1.select(false)
        }
    }

    /**
     * Back always finishes with RESULT_OK and an intent naming the parent class chosen in
     * onCreate; the intent carries no extras.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val intent = Intent(this@TimedOverrideActivity, mParentClass)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
