/*
 * Turns a cardholder search configuration JSON object into lookups that drive searching and the
 * cardholder detail request. The init block reads the challenge reasons, then walks each section
 * of displayAndSearchFields. From each section it records which detail sections to show, indexes
 * personal data field configs by their href URL string and sorts them into displayed text,
 * displayed image and searchable lists, and reads the card search mode and card sub-fields.
 * Everything is filled once during construction and afterwards only read, through the getters,
 * searchPdfConfig and cardholderDetailFields, which rebuilds the requested field names from those
 * lists.
 */
package com.mellarel.security.commandcentremobile.cardholders

import com.mellarel.security.commandcentremobile.common.optStringNullable

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing keys in the object leave the matching collections empty and cardSearch at NONE, since
 * only the opt accessors are used and none of them throws.
 */
class CardholderSearchConfig(data: JSONObject) {
    /**
     * NONE means the field cannot be searched; both the searchable PDF filter and
     * getIsCustomSearchByTypesDefined compare against it.
     */
    enum class MatchKindSearchOption {
        NONE, PARTIAL, EXACT
    }

    enum class DisplayCardholderItem {
        ALERTS,
        GENERAL_DETAILS,
        PERSONAL_DATA_FIELDS,
        ALL_ACCESS_GROUPS,
        COMPETENCIES,
        ALL_CARDS,
        ACTIVE_ACCESS_GROUPS,
        ACTIVE_CARDS,
        ALL_RELATIONSHIPS,
        DISABLE,
    }

    /**
     * Only non-null entries of challenge.reasons are kept, in their source order.
     */
    private val mChallengeReasons: ArrayList<String> = ArrayList()
    private val mDisplayPDFs: ArrayList<String> = ArrayList()
    private val mDisplayImagePDFs: ArrayList<String> = ArrayList()
    private val mCardholderFieldsToDisplay: ArrayList<DisplayCardholderItem> = ArrayList()
    private val mSearchPDFs: ArrayList<CardholderSearchConfigPDF> = ArrayList()
    /**
     * Keyed by each PDF's href URL string; a repeated key overwrites the earlier config, while the
     * display lists still receive the key a second time.
     */
    private val mPdfSearchConfigLookup = HashMap<String, CardholderSearchConfigPDF>()
    /**
     * Set from a section's cards object; if several sections have one, the last wins, and an
     * absent or unrecognised search value resets it to NONE.
     */
    var cardSearch: MatchKindSearchOption = MatchKindSearchOption.NONE
        private set
    /**
     * Stays null unless some cards object has a fields array; cardholderDetailFields then requests
     * the whole cards field.
     */
    private var mCardholderCardSubFields: ArrayList<String>? = null

    init {
        val challenge = data.optJSONObject("challenge")
        if (challenge != null) {
            // A challenge object without reasons is treated as an empty array, so nothing is
            // added.
            val reasons = challenge.optJSONArray("reasons") ?: JSONArray()
            for (pos in 0 until reasons.length()) {
                val optStr = optStringNullable(reasons, pos)
                if (optStr != null) {
                    mChallengeReasons.add(optStr)
                }
            }
        }

        val items = data.optJSONArray("displayAndSearchFields")
        if (items != null) {
            for (itemPos in 0 until items.length()) {
                val section = items.optJSONObject(itemPos)
                if (section != null) {
                    val pdfData = section.optJSONArray("personalDataFields")
                    if (pdfData != null) {
                        // Added once per section that holds personalDataFields, so two such
                        // sections add this item twice.
                        mCardholderFieldsToDisplay.add(DisplayCardholderItem.PERSONAL_DATA_FIELDS)
                        for (pdfItemPos in 0 until pdfData.length()) {
                            val pdfItem = pdfData.optJSONObject(pdfItemPos)
                            if (pdfItem != null) {
                                val pdf = CardholderSearchConfigPDF(pdfItem)
                                val key = pdf.href.url.toString()
                                mPdfSearchConfigLookup[key] = pdf
                                // Image PDFs are kept apart from text values, and a PDF may be
                                // both displayed and searchable at once.
                                if (pdf.display) {
                                    if (pdf.type == CardholderSearchConfigPDF.DataType.IMAGE) {
                                        mDisplayImagePDFs.add(key)
                                    } else {
                                        mDisplayPDFs.add(key)
                                    }
                                }
                                if (pdf.matchKindSearchOption != MatchKindSearchOption.NONE) {
                                    mSearchPDFs.add(pdf)
                                }
                            }
                        }
                    }

                    val accessGroup = section.optJSONObject("accessGroups")
                    if (accessGroup != null) {
                        // Only all and active are recognised; any other or missing display value
                        // adds no item for this section.
                        when (accessGroup.optString("display")) {
                            "all" -> {
                                mCardholderFieldsToDisplay.add(DisplayCardholderItem.ALL_ACCESS_GROUPS)
                            }
                            "active" -> {
                                mCardholderFieldsToDisplay.add(DisplayCardholderItem.ACTIVE_ACCESS_GROUPS)
                            }
                        }
                    }

                    val relationships = section.optJSONObject("relationships")
                    if (relationships != null) {
                        when (relationships.optString("display")) {
                            "all" -> {
                                mCardholderFieldsToDisplay.add(DisplayCardholderItem.ALL_RELATIONSHIPS)
                            }
                        }
                    }

                    val competencies = section.optJSONObject("competencies")
                    if (competencies != null) {
                        when (competencies.optString("display")) {
                            "all" -> {
                                mCardholderFieldsToDisplay.add(DisplayCardholderItem.COMPETENCIES)
                            }
                        }
                    }

                    val cards = section.optJSONObject("cards")
                    if (cards != null) {
                        when (cards.optString("display")) {
                            "all" -> {
                                mCardholderFieldsToDisplay.add(DisplayCardholderItem.ALL_CARDS)
                            }
                            "active" -> {
                                mCardholderFieldsToDisplay.add(DisplayCardholderItem.ACTIVE_CARDS)
                            }
                        }
                        cardSearch = when (cards.optString("search")) {
                            "partial" -> {
                                MatchKindSearchOption.PARTIAL
                            }
                            "exact" -> {
                                MatchKindSearchOption.EXACT
                            }
                            else -> {
                                MatchKindSearchOption.NONE
                            }
                        }
                        val fields = cards.optJSONArray("fields")
                        if (fields != null) {
                            val entries = ArrayList<String>(fields.length())
                            for (pos in 0 until fields.length()) {
                                val value = optStringNullable(fields, pos)
                                if (value != null) {
                                    entries.add(value)
                                }
                            }
                            // An empty fields array still gives a non-null empty list, so later
                            // neither cards nor any cards.x field is requested.
                            mCardholderCardSubFields = entries
                        }

                    }
                }
            }
        }
    }

    /**
     * True when at least one PDF or the card number can be searched.
     */
    fun getIsCustomSearchByTypesDefined(): Boolean {
        return mSearchPDFs.size > 0 || cardSearch != MatchKindSearchOption.NONE
    }

    /**
     * These getters hand out the internal lists themselves, typed as read-only List.
     */
    fun getSearchPDFs(): List<CardholderSearchConfigPDF> {
        return mSearchPDFs
    }

    fun getCardholderFieldsToDisplay(): List<DisplayCardholderItem> {
        return mCardholderFieldsToDisplay
    }

    fun getDisplayPDFs(): List<String> {
        return mDisplayPDFs
    }

    fun getDisplayImagePDFs(): List<String> {
        return mDisplayImagePDFs
    }

    fun getChallengeReasons(): List<String> {
        return mChallengeReasons
    }

    fun getCardholderCardSubFields(): List<String>? {
        return mCardholderCardSubFields
    }

    /**
     * Expects the href URL string used at parse time; an unknown key gives null.
     */
    fun searchPdfConfig(key: String): CardholderSearchConfigPDF? {
        return mPdfSearchConfigLookup[key]
    }

    /**
     * Fields are added in a fixed order: the base fields, spot-check challenge fields, card
     * fields, relationships, then displayed PDF keys.
     */
    private fun cardholderDetailFields(spotCheckEnabled: Boolean): List<String> {
        val fields = mutableListOf(
            "id",
            "href",
            "edit",
            "updates",
            "firstName",
            "lastName",
            "authorised",
            "lastSuccessfulAccessTime",
            "lastSuccessfulAccessZone",
            "accessGroups",
            "competencies",
            "updateLocation",
        )
        if (spotCheckEnabled) {
            fields.add("grantChallenge")
            fields.add("denyChallenge")
        }
        // Example: sub-fields [number, status] add cards.number and cards.status; with no
        // sub-field list, the single cards field is added instead.
        val cardFields = getCardholderCardSubFields()
        if (cardFields != null) {
            for (cardField in cardFields) {
                fields.add("cards.$cardField")
            }
        } else {
            fields.add("cards")
        }
        for (field in getCardholderFieldsToDisplay()) {
            when (field) {
                DisplayCardholderItem.ALL_RELATIONSHIPS -> {
                    fields.add("relationships")
                }
                DisplayCardholderItem.PERSONAL_DATA_FIELDS -> {
                    // Text PDFs come before image PDFs, and keys missing from the lookup are
                    // skipped. If PERSONAL_DATA_FIELDS appears twice, each key is added twice.
                    for (pdfFullId in getDisplayPDFs() + getDisplayImagePDFs()) {
                        val pdf = mPdfSearchConfigLookup[pdfFullId] ?: continue
                        val key = pdf.key
                        fields.add(key)
                    }
                }
                else -> {}
            }
        }
        return fields
    }

    /**
     * Appends one pdf_ entry per image PDF id after the private list, e.g. ids [7, 9] add pdf_7
     * and pdf_9; a null list adds nothing.
     */
    fun cardholderDetailFields(
        spotCheckEnabled: Boolean,
        imagePdfIds: List<String>?
    ): List<String> {
        val imagePdfs = imagePdfIds?.map { "pdf_$it" } ?: listOf()
        return cardholderDetailFields(spotCheckEnabled) + imagePdfs
    }
}
