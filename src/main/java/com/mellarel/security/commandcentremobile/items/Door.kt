/*
 * A door item that adds an optional entry access zone to the base item fields, reading it from the
 * "entryAccessZone" JSON key, writing it back in toJson and copying it in updateFromItem.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.FatalError

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

class Door(data: JSONObject) : FTItem(data) {
    var entryAccessZone: AccessZone? = null
        private set

    init {
        // A missing key leaves the zone null, and toJson then leaves the key out.
        val ezJson = data.optJSONObject("entryAccessZone")
        if(ezJson != null) {
            this.entryAccessZone = AccessZone.zoneWithJson(ezJson)
        }
    }

    fun setEntryAccessZone(zone: AccessZone) {
        entryAccessZone = zone
    }

    override fun updateFromItem(other: FTItem) {
        super.updateFromItem(other)

        // The base fields are already copied and observers notified before this type check runs.
        // The zone is copied after that, with no second notification.
        if (other !is Door) throw FatalError("Door - other is not of type Door FT Item")
        entryAccessZone = other.entryAccessZone
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
        try {
            val entryAccessZone = this.entryAccessZone
            if (entryAccessZone != null) {
                json.put("entryAccessZone", entryAccessZone.toJson())
            }
        } catch (e: JSONException) {
            LOG.error(e.message, e)
        }

        return json
    }
    companion object {
        private val LOG = LoggerFactory.getLogger(Door::class.java)
    }
}
