/*
 * Binds one list row for choosing when a timed override ends. The row has a header with date and
 * time labels and a selection image, and a panel below it with hour and minute pickers.
 * setUntilDateHidden switches the row between selected and unselected styling. When shown, it also
 * loads the pickers with the hours and minutes between now and the given calendar, and in both
 * cases it ends by refreshing the labels through setUntilDateTimeLabelText. setDividerColor is a
 * standalone helper that recolours a picker's divider.
 */
package com.mellarel.security.commandcentremobile.items

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.getRelativeDayString

import java.util.Calendar

import org.slf4j.LoggerFactory

class TimePickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /*
     * Time picker UI elements
     */
    val hoursPicker: NumberPicker = itemView.findViewById(R.id.timedoverride_hourpicker)
    val minutesPicker: NumberPicker = itemView.findViewById(R.id.timedoverride_minutepicker)
    private val mDateLabel = itemView.findViewById<TextView>(R.id.timedoverride_date_label)
    private val mTimeLabel = itemView.findViewById<TextView>(R.id.timedoverride_time_label)
    private val mSelectionImage = itemView.findViewById<ImageView>(R.id.timedoverride_selection)
    private val mTopLayout = itemView.findViewById<LinearLayout>(R.id.timedoverride_cell)
    private val mBottomLayout = itemView.findViewById<LinearLayout>(R.id.timedoverride_timepicker)

    /**
     * Hours run 0–23 and minutes 1–59, so zero minutes is not among the minute picker's choices.
     */
    init {
        hoursPicker.minValue = 0
        hoursPicker.maxValue = 23
        minutesPicker.minValue = 1
        minutesPicker.maxValue = 59
    }

    /**
     * Fills the header labels with a relative day string and a short time for the calendar, then
     * logs them.
     */
    fun setUntilDateTimeLabelText(calendar: Calendar) {

        val context = itemView.context

        val date: String = calendar.getRelativeDayString(context)
        val time = Util.formattedShortTime(calendar.time)

        mDateLabel.text = date
        mTimeLabel.text = time

        val info = String.format("Selected override until date/time: %s %s", date, time)
        LOG.info("TimePickerViewHolder {}", info)
    }

    fun setUntilDateHidden(hidden: Boolean, calendar: Calendar) {

        if (!hidden) {
            mTopLayout.setBackgroundColor(Color.parseColor("#EEEEEE"))
            mSelectionImage.setImageResource(R.drawable.ic_orange_check)
            mSelectionImage.setBackgroundColor(Color.parseColor("#EEEEEE"))
            mBottomLayout.visibility = View.VISIBLE

            // Seconds and milliseconds are zeroed on both sides so the difference counts whole
            // minutes. This also changes the caller's calendar, which is later formatted for the
            // labels.
            val now = Calendar.getInstance()
            now[Calendar.SECOND] = 0
            now[Calendar.MILLISECOND] = 0

            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            val diff = calendar.timeInMillis - now.timeInMillis

            // Keep only the part of the difference below one day
            val hrMs = (1000 * 60 * 60).toLong()
            val dayMs = hrMs * 24

            // Drops whole days and keeps the remainder. For example, a diff of 26h30m gives
            // diff/dayMs = 1, leaving 2h30m, so hours is 2 and minutes is 30.
            val remainingMs = diff - (diff / dayMs).toInt() * dayMs

            val hours: Int = (remainingMs / hrMs).toInt()
            val minutes: Int = ((remainingMs - (hours * hrMs)).toInt()) / (1000 * 60)

            hoursPicker.value = hours
            minutesPicker.value = minutes
        } else {
            mTopLayout.setBackgroundColor(Color.parseColor("#FFFFFF"))
            mSelectionImage.setImageResource(R.drawable.ic_no_selection)
            mSelectionImage.setBackgroundColor(Color.parseColor("#FFFFFF"))
            mBottomLayout.visibility = View.INVISIBLE
        }

        // Runs for both states, so the labels always reflect the calendar after its seconds may
        // have been cleared.
        setUntilDateTimeLabelText(calendar)
    }


    /**
     * Finds the private field by name. If no field matches, nothing changes. The first match is
     * set once, and any listed exception is logged rather than thrown.
     */
    fun setDividerColor(picker: NumberPicker, color: Int) {
        // Replaces the picker's private divider drawable via reflection
        val pickerFields = NumberPicker::class.java.declaredFields
        for (pf in pickerFields) {
            if (pf.name.matches("mSelectionDivider".toRegex())) {
                pf.isAccessible = true
                try {
                    val colorDrawable = ColorDrawable(color)
                    pf.set(picker, colorDrawable)
                } catch (e: IllegalArgumentException) {
                    LOG.error("divider color error: {}", e.localizedMessage)
                } catch (e: Resources.NotFoundException) {
                    LOG.error("divider color error: {}", e.localizedMessage)
                } catch (e: IllegalAccessException) {
                    LOG.error("divider color error: {}", e.localizedMessage)
                }
                break
            }
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(TimePickerViewHolder::class.java)
    }
}
