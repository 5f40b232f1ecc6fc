package com.mellarel.security.commandcentremobile.cardholders

import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.optStringNullable

import org.json.JSONObject

/**
 * One personal data field of a cardholder, read from an entry of "personalDataDefinitions":
 * {"definition": {"href", "name", "id", "type"}, "href", "value"}. An image field's value is a
 * link to the image ({"href": ...}); any other value is kept as its text.
 */
class PersonalDataField(data: JSONObject) {
    val name: String?
    val databaseId: Int
    val type: CardholderSearchConfigPDF.DataType?
    val value: Any?
    /**
     * The text of the value, or null when the value is a link or missing.
     */
    val displayValue: String?

    init {
        val definition = data.optJSONObject("definition")
        name = definition?.optStringNullable("name")
        databaseId = definition?.optInt("id", 0) ?: 0
        type = CardholderSearchConfigPDF.DataType.fromString(definition?.optStringNullable("type"))
        val jsonValue = data.opt("value")
        value = when {
            jsonValue is JSONObject -> Link.create(jsonValue)
            jsonValue == null || jsonValue == JSONObject.NULL -> null
            else -> jsonValue.toString()
        }
        displayValue = value as? String
    }
}
