@file:JvmName("UtilKt")

package com.mellarel.security.commandcentremobile.common

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.Build
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import java.io.Serializable
import java.net.URL
import java.util.Calendar
import org.joda.time.DateTime
import org.joda.time.Days
import org.json.JSONArray
import org.json.JSONObject

/**
 * A functional replacement for Swift's guard statement that integrates
 * with Kotlin's statically analyzed type system. Throws a FatalError
 * after running `orElse` when the receiver is null.
 */
internal fun <T: Any> T?.guardElse(orElse: (T?) -> Unit): T {
    if (this != null) {
        return this
    }
    // The argument passed here is always null. FatalError is still thrown if orElse returns
    // normally.
    orElse(this)
    throw FatalError("guard failed; ")

}

internal fun <T: Any> guard(thing: T?, orElse: () -> Unit): T {
    if (thing != null) {
        return thing
    }
    orElse()
    throw FatalError("guard failed; ")
}

fun Calendar.getRelativeDayString(context: Context): String {
    val dateTime = DateTime(this.timeInMillis)
    // Both sides are truncated to start of day, so 23:59 yesterday and 00:01 today differ by -1,
    // not 0.
    val days = Days.daysBetween(DateTime().withTimeAtStartOfDay(), dateTime.withTimeAtStartOfDay()).days
    return when (days) {
        0 -> context.getString(R.string.calendar_day_today)
        1 -> context.getString(R.string.calendar_day_tomorrow)
        -1 -> context.getString(R.string.calendar_day_yesterday)
        else -> { Util.formattedShortDate(time) }
    }
}

/**
 * Opts the object in either object or array version of this object and returns it as a String if it exists. Returns
 * `null` otherwise.
 *
 * @param name Must be the first argument of `JSONObject.optString()`
 * @param arrayIndex Must be the first argument of `JSONArray.optString()`
 */
fun JSONObject.optStringNullable(name: String): String? = opt(name)?.toString()
@JvmName("optStringNullableOf")
fun optStringNullable(json: JSONObject, name: String): String? = json.optStringNullable(name)
/**
 * Returns null for a missing key or index, where optString returns an empty string. An explicit
 * JSON null gives the text "null".
 */
fun JSONArray.optStringNullable(arrayIndex: Int): String? = opt(arrayIndex)?.toString()
@JvmName("optStringNullableOf")
fun optStringNullable(json: JSONArray, arrayIndex: Int): String? = json.optStringNullable(arrayIndex)

/**
 * Returns currently set image RectF of the current ImageView. This RectF computed from the image matrix that is
 * currently applied to the ImageView.
 */
internal val ImageView.imageBounds: RectF get() {
    val imageBounds = RectF()
    // With no drawable this stays an all-zero RectF.
    this.drawable?.apply { imageMatrix.mapRect(imageBounds, RectF(bounds)) }
    return imageBounds
}

internal fun View.setVisible(visible: Boolean) {
    // INVISIBLE keeps the view's layout space, unlike GONE.
    this.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

internal val URL.pathAndQuery: String get() {
    // For example "/a" with query "b=1" gives "/a?b=1". A null or empty query gives just the path.
    return if (query.isNullOrEmpty()) {
        this.path;
    } else  {
        this.path + "?" + this.query
    }
}

/**
 * The implementation is chosen on first use and then kept for the life of the process.
 */
private val sBase64Impl: Base64Impl by lazy {
    if (isUnitTesting) CommonsCodecBase64Impl() else AndroidBase64Impl()
}
internal val isUnitTesting: Boolean get() {
    // Outside the Android runtime there is no main looper
    return Looper.getMainLooper() == null
}

internal fun encodeBase64(bytes: ByteArray): String {
    return sBase64Impl.encodeBase64(bytes)
}

@JvmName("encodeBase64Of")
internal fun ByteArray.encodeBase64(): String = encodeBase64(this)

internal fun encodeBase64UrlSafe(bytes: ByteArray): String {
    return sBase64Impl.encodeBase64UrlSafe(bytes)
}

internal fun decodeBase64(string: String): ByteArray {
    return sBase64Impl.decodeBase64(string)
}

internal fun decodeBase64UrlSafe(string: String): ByteArray {
    return sBase64Impl.decodeBase64UrlSafe(string)
}

internal inline fun <reified T: Parcelable> Intent.parcelable(key: String): T?  {
    // The typed overload exists only from API 33, so older releases fall back to the deprecated
    // untyped call.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        getParcelableExtra(key)
    }
}

internal inline fun <reified T : Serializable> Intent.serializable(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION") getSerializableExtra(key) as T?
    }
}
