package com.mellarel.security.commandcentremobile.items

import org.json.JSONObject

/**
 * Tagboard Update contains tagboard cardholder and the optionally, the update location.
 */
class TagboardUpdate() {

    lateinit var cardholder: TagboardCardholder
    var cardholderIndex : Int? = null
    var displayedCardholderIndex : Int? = null
    lateinit var zoneID: String
    var zoneName : String? = null

    /**
     * Create a tagboard update from JSON tagboard data.
     */
    constructor(data: JSONObject) : this() {
        cardholder = TagboardCardholder(data)
        // Throws JSONException if "zone" is absent; a missing "id" gives an empty string instead.
        zoneID = data.getJSONObject("zone").optString("id")
    }

    /**
     * zoneID stays unset here, so reading it throws until it is assigned.
     */
    constructor(cardholder: TagboardCardholder) : this() {
        this.cardholder = cardholder
    }
}
