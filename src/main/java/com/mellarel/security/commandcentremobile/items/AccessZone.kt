/*
 * Builds an access zone from server JSON, with FTItem parsing the shared fields and each entry of
 * the "doors" array becoming a Door, kept sorted. toJson writes the doors back under the same key
 * on top of the base item JSON. updateFromItem takes another zone's doors after the base fields.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.FatalError
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory

open class AccessZone(data: JSONObject) : FTItem(data) {
    var doors: ArrayList<Door> = arrayListOf()

    companion object {
        private val LOG = LoggerFactory.getLogger(AccessZone::class.java)

        fun zoneWithJson(data: JSONObject?): AccessZone? {
            return if (data != null) AccessZone(data) else null
        }
    }

    init {
        try {
            // A missing "doors" key leaves the list empty. A malformed entry raises JSONException,
            // which is logged; the zone keeps only the doors parsed before it, unsorted.
            var doorsJSONArray = data.optJSONArray("doors");
            if (doorsJSONArray != null) {
                var i = 0
                var length = doorsJSONArray.length()
                if (length > 0) {
                    do {
                        var current = i++
                        var doorJSON = Door(doorsJSONArray.getJSONObject(current))
                        doors.add(doorJSON)
                    } while (i < length)
                }
                // Uses Door's natural ordering, and toJson emits the doors in this order.
                doors.sort()
            }
        } catch (e: org.json.JSONException) {
            LOG.error("AccessZone: {}", e.message, e)
        }
    }

    override fun toJson(): JSONObject {
        var json = super.toJson()
        try {
            var doorsJSON = JSONArray()

            for(ref in doors) {
                doorsJSON.put(ref.toJson())
            }
            json.put("doors", doorsJSON)
        } catch(e : org.json.JSONException) {
            LOG.error(e.message, e)
        }
        return json
    }

    override fun updateFromItem(other: FTItem) {
        super.updateFromItem(other)
        if (other is AccessZone) {
            // Shares the other zone's list instead of copying it, so later changes to either list
            // show in both.
            doors = other.doors
        } else {
            throw FatalError("AccessZone - other is not of type AccessZone FT Item")
        }
    }
}
