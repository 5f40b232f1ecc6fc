/*
 * Reads one cardholder card from JSON into read-only fields and exposes its number, status and
 * validity window through the CardholderStatusable getters.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.cardholders.CardholderItemStatus
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable
import org.json.JSONObject
import java.util.Date

class Card(data: JSONObject) : CardholderStatusable {
    val _status: CardholderItemStatus?
    val _fromDate: Date?
    val _untilDate: Date?
    val number: String?
    val issueLevel: Long
    val credentialClass: String?
    val typeName: String?

    init {
        _status = CardholderItemStatus.create(data.optJSONObject("status"))
        _fromDate = Util.dateFromJSONString(optStringNullable(data, "from"))
        _untilDate = Util.dateFromJSONString(optStringNullable(data, "until"))

        number = optStringNullable(data, "number")
        // Defaults to 0 when the key is missing or not a number.
        issueLevel = data.optLong("issueLevel", 0)
        credentialClass = optStringNullable(data, "credentialClass")

        val cardType = data.optJSONObject("type")
        // Null only when the "type" object itself is absent.
        typeName = cardType?.optString("name")
    }

    override fun getName(): String? {
        return number
    }

    override fun getStatus(): CardholderItemStatus? {
        return _status
    }

    override fun getFromDate(): Date? {
        return _fromDate
    }

    override fun getUntilDate(): Date? {
        return _untilDate
    }

    fun isNumberUUID(): Boolean {
        // The whole number must be 8-4-4-4-12 hex digits in either case, so
        // "0a1B2c3d-0000-1111-2222-333344445555" gives true. A null number gives false.
        return number?.matches(Regex("([a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12})", RegexOption.IGNORE_CASE)) ?: false
    }
}
