/*
 * Parses a cardholder's competency entry into read-only fields and presents it as
 * CardholderStatusable. Enablement serves as the from date and expiry as the until date. The
 * expiry warning date and the comment are available only as fields.
 */
package com.mellarel.security.commandcentremobile.items

import com.mellarel.security.commandcentremobile.cardholders.CardholderItemStatus
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable
import org.json.JSONObject
import java.util.Date

class CardholderCompetency(data: JSONObject) : CardholderStatusable {
    val href: String?
    val definitionHref: String?
    val _name: String?
    val _status: CardholderItemStatus?
    val enablementDate: Date?
    val expiryWarningDate: Date?
    val expiryDate: Date?
    val comment: String?

    init {
        href = optStringNullable(data, "href")

        var tempName = optStringNullable(data, "name")
        // When a nested "competency" object is present, its name replaces the top-level "name"
        // whether or not the nested object carries one, and its href becomes definitionHref.
        // Otherwise definitionHref stays null.
        val definitionObj = data.optJSONObject("competency")
        if (definitionObj != null) {
            tempName = Util.optStringNullable(definitionObj, "name")
            definitionHref = Util.optStringNullable(definitionObj, "href")
        } else {
            definitionHref = null
        }
        _name = tempName

        _status = CardholderItemStatus.create(data.optJSONObject("status"))
        enablementDate = Util.dateFromJSONString(optStringNullable(data, "enablement"))
        expiryWarningDate = Util.dateFromJSONString(optStringNullable(data, "expiryWarning"))
        expiryDate = Util.dateFromJSONString(optStringNullable(data, "expiry"))
        comment = optStringNullable(data, "comment")
    }

    override fun getName(): String? {
        return _name
    }

    override fun getStatus(): CardholderItemStatus? {
        return _status
    }

    override fun getFromDate(): Date? {
        return enablementDate
    }

    override fun getUntilDate(): Date? {
        return expiryDate
    }
}
