/*
 * Parses a tagboard cardholder, marking it as a visitor when a visits or escort array is present
 * and summing tour-group sizes across its visits. A zero total makes the access zone count the
 * cardholder as one.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import org.json.JSONObject

class TagboardCardholder(data: JSONObject) : Cardholder(data) {

    var tourGroupCount : Int = 0
    var isVisitor: Boolean = false

    init {
        //Check to see if a cardholder is a visitor.
        val visits = data.optJSONArray("visits")
        val escortVisits = data.optJSONArray("escort")
        isVisitor = visits != null || escortVisits != null
        visits?.let {
            for (i in 0 until visits.length()) {
                val visitsJSONObject = visits.getJSONObject(i)
                val tourGroup = visitsJSONObject.optJSONObject("tourGroup")
                // Only visits add to the size; escort entries mark a visitor without counting.
                tourGroup?.let { tourGroup ->
                    tourGroupCount += tourGroup.optInt("size", 0)
                }
            }
        }
    }
}
