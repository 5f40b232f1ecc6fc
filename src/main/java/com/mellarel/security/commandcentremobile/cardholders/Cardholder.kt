/*
 * Builds a cardholder model from a JSON object. The data constructor reads the names,
 * authorisation, last access zone and time, and three optional links. It then fills access groups,
 * relationships, competencies, cards and personal data fields through the populate helpers. The
 * link constructor leaves every field null or false and every list empty. Lists are exposed as
 * read-only views over mutable backing lists, while competencies is replaced as a whole, and
 * displayName and initials are derived from the name fields on each read.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.graphics.Bitmap

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.optStringNullable
import com.mellarel.security.commandcentremobile.items.AccessGroupMembership
import com.mellarel.security.commandcentremobile.items.Card
import com.mellarel.security.commandcentremobile.items.CardholderCompetency
import com.mellarel.security.commandcentremobile.items.FTItem
import com.mellarel.security.commandcentremobile.services.ServiceLocator

import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

open class Cardholder: FTItem {

    constructor(link: Link) : super(link) {
        firstName = null
        lastName = null
        isAuthorised = false
        grantChallenge = null
        denyChallenge = null
        updateLocation = null
    }

    companion object {
        /**
         * Returns null when no JSON is given; otherwise returns a cardholder parsed by the data
         * constructor.
         */
        fun create(data: JSONObject?): Cardholder? {
            data ?: return null

            val jcard = Cardholder(data)
            return jcard
        }
    }

    private val mAccessGroups = ArrayList<AccessGroupMembership>()
    val accessGroups: List<AccessGroupMembership>
        get() = mAccessGroups

    private val mRelationships = ArrayList<CardholderRelationship>()
    val relationships: List<CardholderRelationship>
        get() = mRelationships

    private val mCards = ArrayList<Card>()
    val cards: List<Card>
        get() = mCards

    private val mPersonalDataFields =  ArrayList<PersonalDataField>()
    val personalDataFields: List<PersonalDataField>
        get() {
            return mPersonalDataFields
        }

    var thumbnailImage: Bitmap? = null

    constructor(data: JSONObject) : super(data) {
        firstName = data.optStringNullable("firstName")
        lastName = data.optStringNullable("lastName")
        val authorisedNode = data.optInt("authorised")
        // Accepts either an integer 1 or a boolean true; for "authorised": true, optInt yields 0
        // but optBoolean yields true, so the cardholder counts as authorised.
        isAuthorised = (authorisedNode == 1 || data.optBoolean("authorised"))
        val jZone = data.optJSONObject("lastSuccessfulAccessZone")
        lastSuccessfulAccessZone = jZone?.let { FTItem(it) }
        val sLastAccessTime = data.optStringNullable("lastSuccessfulAccessTime")
        // Only the exact text "null" is treated like an absent value; any other string is parsed
        // as a date by Util.
        lastSuccessfulAccessTime = sLastAccessTime?.let { if (it.matches(Regex("null")) ) null else Util.dateFromJSONString(sLastAccessTime) }

        val jGrantChallenge = data.optJSONObject("grantChallenge")
        grantChallenge = jGrantChallenge?.let { Link(it) }
        val jDenyChallenge = data.optJSONObject("denyChallenge")
        denyChallenge = jDenyChallenge?.let { Link(it) }
        val jUpdateLocationLink = data.optJSONObject("updateLocation")
        updateLocation = jUpdateLocationLink?.let { Link(it) }

        // Each list is filled only when its key holds an array; a missing key leaves that list
        // empty.
        val jAccessGroups = data.optJSONArray("accessGroups")
        jAccessGroups?.let { populateAccessGroups(it) }
        val jRelationships = data.optJSONArray("relationships")
        jRelationships?.let { populateRelationships(it) }
        val jCompetencies = data.optJSONArray("competencies")
        jCompetencies?.let { populateCompetencies(it) }

        val jCards = data.optJSONArray("cards")
        jCards?.let { populateCards(it) }
        val jPersonalDataFields = data.optJSONArray("personalDataDefinitions")
        jPersonalDataFields?.let { populatePDFs(it) }
    }

    /**
     * The length check is needed because a do-while runs its body once even for an empty array;
     * entries that are not objects are skipped.
     */
    private fun populateAccessGroups(data: JSONArray) {
        val nNumAccessGroups = data.length()
        if (nNumAccessGroups > 0) {
            var nIndex = 0
            do {
                val jItem = data.optJSONObject(nIndex)
                jItem?.let { mAccessGroups.add(AccessGroupMembership(it)) }
                nIndex++
            } while (nIndex < nNumAccessGroups)
        }
    }

    private fun populateRelationships(data: JSONArray) {
        val nNumRelationships = data.length()
        if (nNumRelationships > 0) {
            var nIndex = 0
            do {
                val jItem = data.optJSONObject(nIndex)
                jItem?.let { mRelationships.add(CardholderRelationship(it)) }
                nIndex++
            } while (nIndex < nNumRelationships)
        }
    }

    /**
     * Replaced with a fresh list on each populate call instead of being appended to, unlike the
     * other lists.
     */
    var competencies: List<CardholderCompetency> = emptyList()
    private fun populateCompetencies(data: JSONArray) {
        val competencies = ArrayList<CardholderCompetency>()
        val nNumCompetencies = data.length()
        if (nNumCompetencies > 0) {
            var nIndex = 0
            do {
                val jItem = data.optJSONObject(nIndex)
                jItem?.let { competencies.add(CardholderCompetency(it)) }
                nIndex++
            } while (nIndex < nNumCompetencies)
        }
        this.competencies = competencies
    }

    private fun populateCards(data: JSONArray) {
        val nNumCards = data.length()
        if (nNumCards > 0) {
            var nIndex = 0
            do {
                val jItem = data.optJSONObject(nIndex)
                jItem?.let { mCards.add(Card(it)) }
                nIndex++
            } while (nIndex < nNumCards)
        }
   }

    /**
     * Each array entry is a group object whose values are field objects, so one entry can add
     * several fields; for example, [{"a":{…},"b":{…}}] adds two. Values that are not objects are
     * skipped.
     */
    private fun populatePDFs(data: JSONArray?) {
        data ?: return
        val nNumPDFGroups = data.length()
        if (nNumPDFGroups > 0) {
            var nIndex = 0
            do {
                val jGroup = data.optJSONObject(nIndex)
                if (jGroup != null) {
                    val keyItr = jGroup.keys()
                    while (keyItr.hasNext()) {
                        val jItem = jGroup.optJSONObject(keyItr.next())
                        jItem?.let { mPersonalDataFields.add(PersonalDataField(it)) }
                    }
                }
                nIndex += 1
            } while (nIndex < nNumPDFGroups)
        }
    }

    /**
     * Assigned in both constructors; the link constructor sets them to null or false.
     */
    val firstName: String?
    val lastName: String?
    val isAuthorised: Boolean
    val grantChallenge: Link?
    val denyChallenge: Link?
    val updateLocation: Link?
    var lastSuccessfulAccessZone: FTItem? = null
    var lastSuccessfulAccessTime: Date? = null

    /**
     * Uses the full-name resource with the first name then the last name when both are non-empty,
     * otherwise whichever one is non-empty. Falls back to the item's name when both are null or
     * empty.
     */
    val displayName: String?
        get() {
            val hasFirstName = !firstName.isNullOrEmpty()
            val hasLastName = !lastName.isNullOrEmpty()

            if (hasFirstName && hasLastName) {
                return java.lang.String.format(ServiceLocator.context.getString(R.string.cardholder_full_name), firstName, lastName)
            } else if (hasFirstName) {
                return firstName
            } else if (hasLastName) {
                return lastName
            }
            return name
        }

    /**
     * Concatenates the first character of each name, so "Ann" and "Lee" give "AL". Null or empty
     * names contribute nothing, so the result is never null but may be empty.
     */
    val initials: String?
        get() {
            return  "" + (firstName?.firstOrNull() ?: "") + (lastName?.firstOrNull() ?: "")
        }
}
