/*
 * Parses a cardholder relationship from JSON, using "Unknown" for a missing role name and an
 * Unknown-named cardholder when Cardholder.create returns null.
 */
package com.mellarel.security.commandcentremobile.cardholders

import org.json.JSONObject

class CardholderRelationship(data: JSONObject) {
    val roleName: String
    val cardholder: Cardholder

    init {
        val role = data.opt("role") as? JSONObject
        val name = role?.opt("name") as? String
        val ch = Cardholder.create(data.opt("cardholder") as? JSONObject)

        roleName = name ?: "Unknown"
        cardholder = ch ?: Cardholder(JSONObject("{'name':'Unknown'}"))
    }
}
