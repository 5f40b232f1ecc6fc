/*
 * Shows a 3-by-4 phone-style keypad in a RecyclerView and reports each tapped key to a listener as
 * a KeypadButton. Adapter position p maps to the enum entry with value p+1, so the grid reads 1 to
 * 9, then backspace, 0 and tick. The adapter sizes every cell from the RecyclerView's height, and
 * the ViewHolder draws a digit with its letters, a backspace icon or a tick icon. Callers change
 * the tick's colour with setTickEnabled, which rebinds that cell, and swap the tick for a spinner
 * with setTickProgressVisibility.
 */
package com.mellarel.security.commandcentremobile.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.RecyclerViewItemClickSupport

class KeypadInputView(private val mContentView: View, private val mKeypadActionListener: OnKeypadActionListener) {
    private val mRecyclerView: RecyclerView
    /**
     * Read by ViewHolder.updateTickColor on every bind of the tick cell, and changed only through
     * setTickEnabled.
     */
    private var mTickEnabled: Boolean = false

    fun setVisibility(visibility: Int) {
        mContentView.visibility = visibility
    }

    /**
     * Declaration order must match the values: the entry at 0-based index i has value i+1, which
     * fromInt and the adapter positions depend on. INVALID must stay last, because getItemCount
     * and fromInt leave out the final entry.
     */
    enum class KeypadButton private constructor(private val mValue: Int) {
        BUTTON_1(1),
        BUTTON_2(2),
        BUTTON_3(3),
        BUTTON_4(4),
        BUTTON_5(5),
        BUTTON_6(6),
        BUTTON_7(7),
        BUTTON_8(8),
        BUTTON_9(9),
        BUTTON_BACKSPACE(10),
        BUTTON_0(11),
        BUTTON_TICK(12),
        INVALID(-1);


        override fun toString(): String {
            // BUTTON_0 holds 11, its slot in the bottom row, but displays as "0". Every other
            // value prints as its number.
            return if (mValue == 11) "0" else Integer.toString(mValue)
        }

        fun toInt(): Int {
            return mValue
        }

        companion object {

            fun fromInt(value: Int): KeypadButton {
                // Valid inputs are 1 to 12, the 13 entries less INVALID. For example, 11 gives
                // values()[10] = BUTTON_0, while 0 or 13 gives INVALID.
                return if (value < 1 || value - 1 >= KeypadButton.values().size - 1) INVALID else KeypadButton.values()[value - 1]
            }
        }
    }

    interface OnKeypadActionListener {
        fun onKeyPress(inputView: KeypadInputView, button: KeypadButton)
    }

    init {
        mRecyclerView = mContentView.findViewById<View>(R.id.keypadInputRecyclerView) as RecyclerView
        mRecyclerView.adapter = Adapter()
        // Three columns and 12 items give four fixed rows. Vertical scrolling is turned off so the
        // keypad cannot move.
        mRecyclerView.layoutManager = object : StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        // Position 9 becomes fromInt(10) = BUTTON_BACKSPACE. The listener receives this view so it
        // can call back into it.
        RecyclerViewItemClickSupport.addTo(mRecyclerView).setOnItemClickListener { recyclerView, position, v ->
            val button = KeypadButton.fromInt(position + 1)
            mKeypadActionListener.onKeyPress(this@KeypadInputView, button)
        }
    }

    fun setTickProgressVisibility(visible: Boolean) {
        // The tick sits at adapter position 11. That cell must be bound at the time of the call:
        // if findViewHolderForAdapterPosition returns null, the cast throws.
        val viewHolder = mRecyclerView.findViewHolderForAdapterPosition(KeypadButton.BUTTON_TICK.toInt() - 1) as ViewHolder
        if (visible) {
            viewHolder.showProgressBar()
        } else {
            viewHolder.hideProgressBar()
        }
    }

    fun setTickEnabled(enabled: Boolean) {
        // Rebinds only when the state actually changes. notifyItemChanged re-runs setContent for
        // the tick cell, which recolours it and also hides any spinner shown by
        // setTickProgressVisibility.
        if (enabled != mTickEnabled) {
            mTickEnabled = enabled
            val adapter = mRecyclerView.adapter
            adapter?.notifyItemChanged(KeypadButton.BUTTON_TICK.toInt() - 1)
        }
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewholder_keypad_item, parent, false)
            return this@KeypadInputView.ViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // Size each button so four rows fill the keypad height
            val params = viewHolder.itemView.layoutParams
            // For example, a 900 px RecyclerView gives (900 - 100) / 4 = 200 px per row, and the
            // square filler below becomes 200 by 200 px.
            val heightPixel = (mRecyclerView.height - 100) / 4
            params.height = heightPixel
            viewHolder.itemView.layoutParams = params

            val filler = viewHolder.mViewSquare
            val fillerParams = filler.layoutParams
            fillerParams.width = heightPixel
            fillerParams.height = heightPixel
            filler.layoutParams = fillerParams

            val button = KeypadButton.fromInt(position + 1)
            // Each digit key gets its letters plus a newline, so keys 1 and 0 get only "\n".
            // Backspace and tick ignore the letters.
            viewHolder.setContent(button, getLettersForNumber(button) + "\n")
        }

        override fun getItemCount(): Int {
            // Twelve cells, one for every enum entry except INVALID.
            return KeypadButton.values().size - 1
        }

        private fun getLettersForNumber(number: KeypadButton): String {
            return when (number) {
                KeypadButton.BUTTON_2 -> "ABC"
                KeypadButton.BUTTON_3 -> "DEF"
                KeypadButton.BUTTON_4 -> "GHI"
                KeypadButton.BUTTON_5 -> "JKL"
                KeypadButton.BUTTON_6 -> "MNO"
                KeypadButton.BUTTON_7 -> "PQRS"
                KeypadButton.BUTTON_8 -> "TUV"
                KeypadButton.BUTTON_9 -> "WXYZ"
                else -> ""
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mTextViewMain: TextView = itemView.findViewById(R.id.textViewMain)
        private val mTextViewSecondary: TextView = itemView.findViewById(R.id.textViewSecondary)
        private val mImageViewBackspace: ImageView = itemView.findViewById(R.id.imageViewBackspace)
        private val mImageViewTick: ImageView = itemView.findViewById(R.id.imageViewTick)
        private val mProgressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        /**
         * Public so that onBindViewHolder can size it as a square matching the row height.
         */
        val mViewSquare: View = itemView.findViewById(R.id.viewSquare)

        fun setContent(button: KeypadButton, letters: String) {
            // Holders are reused across keys, so every sub-view is reset before the branch below
            // shows only what this key needs.
            mTextViewMain.text = ""
            mTextViewSecondary.text = ""
            mImageViewBackspace.visibility = View.GONE
            mImageViewTick.visibility = View.GONE
            mProgressBar.visibility = View.GONE

            when (button) {
                KeypadInputView.KeypadButton.BUTTON_BACKSPACE -> {
                    mImageViewBackspace.visibility = View.VISIBLE
                }

                KeypadInputView.KeypadButton.BUTTON_TICK -> {
                    mImageViewTick.visibility = View.VISIBLE
                    updateTickColor()
                }

                else -> {
                    mTextViewMain.text = button.toString()
                    mTextViewSecondary.text = letters
                }
            }
        }

        /**
         * Replaces the tick icon with the spinner. The text fields are cleared as well, because
         * one holder type serves every key.
         */
        fun showProgressBar() {
            mTextViewMain.text = ""
            mTextViewSecondary.text = ""
            mImageViewBackspace.visibility = View.GONE
            mImageViewTick.visibility = View.GONE
            mProgressBar.visibility = View.VISIBLE
        }

        fun hideProgressBar() {
            // Shows the tick icon again. It keeps the colour filter from its last bind.
            mImageViewTick.visibility = View.VISIBLE
            mProgressBar.visibility = View.GONE
        }

        private fun updateTickColor() {
            // Reads the outer view's mTickEnabled; ViewHolder is an inner class so it can reach
            // that field.
            if (mTickEnabled) {
                mImageViewTick.setColorFilter(ContextCompat.getColor(mImageViewTick.context, R.color.colorPrimary))
            } else {
                mImageViewTick.setColorFilter(ContextCompat.getColor(mImageViewTick.context, R.color.monsoon))
            }

        }
    }
}
