/*
 * Parses a cardholder thumbnail JSON object into an optional link and an optional list of personal
 * data field ids. The companion's pdfIds picks a list of such ids, taking it from search metadata
 * first and falling back to the search config.
 */
package com.mellarel.security.commandcentremobile.cardholders

import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.optStringNullable

import org.json.JSONObject

class CardholderThumbnail(data: JSONObject) {
    var href: Link? = null
        private set
    var pdfIds: MutableList<String>? = null
        private set

    init {
        val optHref = optStringNullable(data, "href")
        if (optHref != null) {
            href = Link(optHref)
        }
        val pdfs = data.optJSONArray("pdfIds")
        // pdfIds stays null when the array is absent, which keeps a missing list apart from an
        // empty one.
        if (pdfs != null) {
            val ids = mutableListOf<String>()
            for (i in 0 until pdfs.length()) {
                ids.add(pdfs.optString(i))
            }
            pdfIds = ids
        }
    }

    companion object {
        @JvmStatic
        fun pdfIds(
            searchMetadata: CardholderSearchMetadata?,
            searchConfig: CardholderSearchConfig?
        ): MutableList<String> {
            // Prefers the metadata thumbnail ids. Otherwise it maps each displayed image PDF's
            // href key through the config lookup to its databaseId string, and returns an empty
            // list when both inputs give nothing.
            return searchMetadata?.thumbnails?.pdfIds ?: searchConfig?.getDisplayImagePDFs()
                ?.map { fullKey ->
                    searchConfig
                        .searchPdfConfig(fullKey)
                        ?.databaseId.toString()
                }
                ?.toMutableList()
                ?: mutableListOf()
        }
    }
}
