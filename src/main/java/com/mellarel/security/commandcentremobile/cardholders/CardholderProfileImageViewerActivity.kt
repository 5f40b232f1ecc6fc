/*
 * Displays a cardholder's profile image full screen with an empty title and an up button that
 * closes the screen. The bitmap is passed in through the companion field sImageBitmap, which must
 * be set before the activity starts.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Util
import org.slf4j.LoggerFactory

class CardholderProfileImageViewerActivity : CenterTitleActivity() {

    companion object {
        private val LOG = LoggerFactory.getLogger(CardholderProfileImageViewerActivity::class.java)

        /**
         * Shared by all instances and read once in onCreate.
         */
        var sImageBitmap: Bitmap? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cardholder_profile_image_viewer)

        title = ""

        Util.setDisplayHomeAsUpEnabled(true, this)

        // Show the profile image
        val imageView = findViewById<ImageView>(R.id.imageView_cardholder_image)
        imageView.setImageBitmap(sImageBitmap)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so that the static field no longer holds the bitmap once the screen is
        // destroyed.
        sImageBitmap = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes the screen, but the event still goes on to the superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
