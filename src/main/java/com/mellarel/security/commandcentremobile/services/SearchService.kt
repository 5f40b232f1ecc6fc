/*
 * Builds search URLs from user criteria, card reads and session configuration, then sends them as
 * GET requests through the session and turns the JSON replies into result objects.
 * Configuration-derived metadata (the cardholder feature and the item status searches) is read
 * from the session's configuration and kept in two fields, so those calls need a configuration to
 * be present. Every public search first builds a Link with query parameters, including the top=100
 * limit, then hands its URL to mSession.request and maps the response inside the returned
 * Observable. Cardholder searches share runSearch for parsing, while item and access-zone searches
 * parse their own "results" array and "next" link.
 */
package com.mellarel.security.commandcentremobile.services

import android.content.Context
import android.text.TextUtils
import com.mellarel.libcardreader.CardData
import com.mellarel.libcardreader.CardDataExtended
import com.mellarel.libcardreader.ReaderError
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfig
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchCriteria
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchMetadata
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.items.AccessZone
import com.mellarel.security.commandcentremobile.items.CardholderSearchResult
import com.mellarel.security.commandcentremobile.items.Door
import com.mellarel.security.commandcentremobile.items.FTItem
import com.mellarel.security.commandcentremobile.items.ItemSearchMetadata
import com.mellarel.security.commandcentremobile.items.Reader
import com.mellarel.security.commandcentremobile.items.SearchCriteria
import com.mellarel.security.commandcentremobile.items.SearchResult
import com.mellarel.security.commandcentremobile.items.SearchType
import com.mellarel.security.commandcentremobile.mainMenu.AccessZoneSearchResult
import java.net.MalformedURLException
import java.util.Locale
import kotlin.NoWhenBranchMatchedException
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable

/**
 * Holds no state beyond the session it is given and two values derived from that session's
 * configuration.
 */
class SearchService(private val mSession: Session) {

    /**
     * Last successfully parsed list of status searches; it is replaced only when the configuration
     * contains a "status" feature object.
     */
    private var availableItemSearches: List<ItemSearchMetadata> = emptyList()
    /**
     * Parsed once from configuration and then reused; stays null while parsing has not yet
     * succeeded.
     */
    private var mCardholderSearchMetadata: CardholderSearchMetadata? = null

    fun getCardholderSearchMetadata(): CardholderSearchMetadata? {
        Util.ParameterAssert(mSession.configuration, "getCardholderSearchMetadata called before session configuration was available. Please login first.")
        // Parsing happens only on the first call with a configuration; a JSONException leaves the
        // field null, so a later call tries again.
        if (mCardholderSearchMetadata == null && mSession.configuration != null) {
            try{
                val jsonObject = mSession.configuration!!.getJSONObject("features").getJSONObject("cardholders")
                mCardholderSearchMetadata = CardholderSearchMetadata(jsonObject)
            }catch(e:JSONException){
                e.printStackTrace()
            }
        }
        return mCardholderSearchMetadata
    }

    fun getAvailableItemSearches(context: Context): List<ItemSearchMetadata> {
        Util.ParameterAssert(mSession.configuration)
        try {
            // The labelled run block lets a missing "features" or "status" object skip straight to
            // returning the previous list instead of clearing it.
            run proceed@{
                val featuresObject = mSession.configuration?.optJSONObject("features") ?: return@proceed
                val statusFeature = featuresObject.optJSONObject("status") ?: return@proceed
                if (LOG.isDebugEnabled) {
                    LOG.debug("statusFeature = " + statusFeature)
                }
                val searches = ArrayList<ItemSearchMetadata>()
                val i = statusFeature.keys()
                // Each key of the status object is a search type; only keys whose value is a JSON
                // object become metadata, and other values are skipped.
                while (i.hasNext()) {
                    val typeString = i.next() as String
                    val value = statusFeature.get(typeString)
                    if (value is JSONObject) {
                        searches.add(ItemSearchMetadata(context, typeString, statusFeature.getJSONObject(typeString)))
                    }
                }
                // The cache is swapped as a whole, so a JSONException part-way through leaves the
                // earlier list in place.
                availableItemSearches = searches
            }
        } catch (e: JSONException) {
            LOG.error(e.message)
        }
        return availableItemSearches
    }


    fun searchWithLink(link: Link, criteria: SearchCriteria, expectedItemClass: Class<*>): Observable<SearchResult<FTItem>> {

        Util.ParameterAssert(link)
        Util.ParameterAssert(criteria)
        Util.ParameterAssert(!(expectedItemClass.superclass == FTItem::class.java && expectedItemClass.name.matches(Regex(FTItem::class.java.name))), "expected item class must be of type FTItem ${expectedItemClass.name} ${FTItem::class.java.name}")
        // The link carries the top=100 limit plus any name and division filters taken from the
        // criteria.
        val searchLink = searchLinkFromSearchCriteria(criteria, link)
        return mSession.request(searchLink.url, "GET", null)
                .map { response ->
                    val list: ArrayList<FTItem>
                    try {
                        // A missing body or missing "results" array yields an empty result rather
                        // than an error, so subscribers cannot tell it apart from no matches.
                        if(response.jsonObject == null) {
                            LOG.error("Unexpected null JsonObject in response from SearchWithLink")
                            return@map SearchResult<FTItem>()
                        }
                        val results = response.jsonObject.optJSONArray("results")
                        if (results == null) {
                            LOG.error("Unexpected missing JSONArray when fetching x.JsonObject.results in response from SearchWithLink")
                            return@map SearchResult<FTItem>()
                        }
                        list = ArrayList()
                        for (i in 0 until results.length()) {
                            // The class is compared by equality, so only Door, AccessZone and
                            // Reader get their own types; any other class, including a subclass of
                            // these, produces plain FTItem objects.
                            val item = when (expectedItemClass) {
                                Door::class.java -> Door(results.getJSONObject(i))
                                AccessZone::class.java -> AccessZone(results.getJSONObject(i))
                                Reader::class.java -> Reader(results.getJSONObject(i))
                                else -> FTItem(results.getJSONObject(i))
                            }
                            list.add(item)
                        }
                        // A "next" object is kept as the link for the following page; without it
                        // the result has no next link.
                        val nextLink = if (response.jsonObject.has("next")) Link(response.jsonObject.getJSONObject("next")) else null
                        SearchResult(list, nextLink)
                    } catch (e: JSONException) {
                        // A results entry that is not a JSON object makes getJSONObject throw, and
                        // throwing inside map delivers the FatalError to the subscriber's error
                        // path.
                        throw FatalError("Unexpected JSONException", e)
                    }

                }
    }


    /**
     * Free-text or filtered cardholder search; the criteria and config decide which query
     * parameter carries the value and whether it is quoted.
     */
    fun cardholderSearch(link: Link, criteria: CardholderSearchCriteria,config: CardholderSearchConfig): Observable<CardholderSearchResult> {
        Util.ParameterAssert(link)
        Util.ParameterAssert(criteria)
        Util.ParameterAssert(config)
        val searchLink = searchLinkFromCardholderSearchCriteria(criteria, link, config)
        return runSearch(searchLink)
    }

    /**
     * Searches by a card read; the card variant picks the query parameters, and unsupported or
     * failed reads return an error Observable without making a request.
     */
    fun cardholderSearch(link: Link, cardInfo: CardDataExtended): Observable<CardholderSearchResult> {
        Util.ParameterAssert(link)
        Util.ParameterAssert(cardInfo)
        var searchLink: Link
        val card = cardInfo.card
        when (card) {
            is CardData.Piv -> {
                val fascn = card.data.formattedFascn
                // The formatted FASC-N is added first and the UUID second, so a card with both
                // sends both parameters on one request.
                searchLink = if (fascn == null) link else link.withQueryParameter(SearchType.PIV_FASCN.key, fascn)
                val uuid = card.data.formattedUuid
                if (uuid != null)
                    searchLink = searchLink.withQueryParameter(SearchType.PIV_UUID.key, uuid)

                // It's not valid to send `pivfascn=null&pivuuid=null`, we have to treat `searchLink` as unchanged in this scenario.
                if (searchLink.url == link.url) {
                    LOG.warn("cardholderSearchWithLink:card called with pivCardData that has both null fascn and uuid!")
                    // The fallback searches for the quoted card number 0 instead of sending an
                    // unfiltered query.
                    searchLink = link.withQueryParameter(SearchType.CARD_NUMBER.key, "\"" + "0" + "\"")
                }
            }
            is CardData.Decimal -> {
                val decimalCard = card
                // Decimal cards whose traits lack flag 32 give an empty result at once, without
                // contacting the server.
                if (!cardInfo.traits.hasFlag(32)) {
                    return Observable.just(CardholderSearchResult())
                }

                // Region goes in the high 16 bits and facility in the low bits; region 2 with
                // facility 5 gives (2 shl 16) or 5 = 131077.
                val combinedFacilityAndRegionCode = (decimalCard.data.regionCode shl 16) or decimalCard.data.facilityCode
                try {
                    // Each number is wrapped in double quotes, so card 1234 is sent as "1234" with
                    // the quotes as part of the value.
                    searchLink = link
                        .withQueryParameter(SearchType.CARD_NUMBER.key, String.format(Locale.US, "\"%d\"", decimalCard.data.number))
                        .withQueryParameter(SearchType.CARD_ISSUE_LEVEL.key, String.format(Locale.US, "\"%d\"", decimalCard.data.issueNumber))
                        .withQueryParameter(SearchType.CARD_FACILITY_CODE.key, String.format(Locale.US, "\"%d\"", combinedFacilityAndRegionCode))
                } catch (e: MalformedURLException) {
                    LOG.error("Could not generate searchLink from cardNumber:{} cardIssue:{} regionAndFacility:{}", decimalCard.data.number, decimalCard.data.issueNumber, combinedFacilityAndRegionCode)
                    return Observable.error<CardholderSearchResult>(e)
                }

                LOG.trace(searchLink.toString())
            }
            is CardData.Smb -> return Observable.error(ReaderError(ReaderError.Code.CARD_TYPE_NOT_SUPPORTED, "SMB cards not supported"))
            is CardData.Error -> return Observable.error(card.error)
            else -> throw NoWhenBranchMatchedException()
        }

        LOG.debug("CardholderSearch for {}",searchLink.url)
        // The top=100 limit is added after the card parameters for both PIV and decimal cards.
        searchLink = appendTop100ToQuery(searchLink)
        return runSearch(searchLink)
    }

    /**
     * Like searchWithLink, but always parses AccessZone items and also returns the reply's
     * optional "outsideOfSystem" zone.
     */
    fun updateLocationAccessZoneSearch(link: Link, criteria: SearchCriteria, context: Context): Observable<AccessZoneSearchResult> {
        Util.ParameterAssert(link)
        Util.ParameterAssert(criteria)

        val searchLink = searchLinkFromSearchCriteria(criteria, link)
        return mSession.request(searchLink.url, "GET", null)
                .map { response ->
                    val list: ArrayList<AccessZone>
                    val zone: AccessZone?
                    try {

                        if(response.jsonObject == null) {
                            LOG.error("Unexpected null JsonObject in response from SearchWithLink")
                            return@map AccessZoneSearchResult(SearchResult(), null)
                        }
                        val results = response.jsonObject.optJSONArray("results")
                        if (results == null) {
                            LOG.error("Unexpected missing JSONArray when fetching x.JsonObject.results in response from SearchWithLink")
                            return@map AccessZoneSearchResult(SearchResult(), null)
                        }
                        list = ArrayList()
                        for (i in 0 until results.length()) {
                            val item = results.getJSONObject(i)
                            list.add(AccessZone(item))
                        }
                        val outsideOfSystem = response.jsonObject.optJSONObject("outsideOfSystem")
                        if(outsideOfSystem != null){
                            // The reply's object is changed in place: its name becomes the
                            // localized outside-of-system label and its id becomes 0 before it is
                            // wrapped as a zone.
                            outsideOfSystem.put("name",context.getString(R.string.tagboards_outside_of_the_system))
                            outsideOfSystem.put("id",0)
                            zone = AccessZone(outsideOfSystem)
                        }else{
                            // A reply without "outsideOfSystem" gives a null extra zone next to
                            // the normal results.
                            zone = null
                        }
                        val nextLink = if (response.jsonObject.has("next")) Link(response.jsonObject.getJSONObject("next")) else null
                        val searchResult = SearchResult(list, nextLink)
                        AccessZoneSearchResult(searchResult, zone)
                    } catch (e: JSONException) {
                        throw FatalError("Unexpected JSONException", e)
                    }
                }
    }


    /**
     * Shared parser for every cardholder search: the response passes through
     * ExpectHttpStatusCode(200) first, then "results", "next" and "authenticate" are read.
     */
    private fun runSearch(link: Link): Observable<CardholderSearchResult> {
        return mSession.request(link.url, "GET", null)
                .lift(ExpectHttpStatusCode(200))
                .map { response ->  if (response.jsonObject == null) {
                    return@map CardholderSearchResult()
                    }
                    var results: List<Cardholder>? = null
                    // Unlike the item searches, entries that are not JSON objects are dropped by
                    // optJSONObject and the filter, so a malformed entry is skipped instead of
                    // failing the search.
                    val arr = response.jsonObject.optJSONArray("results")
                    val rawResult = if (arr == null) null else arr.let {
                        (0 until it.length())
                            .map { i -> it.optJSONObject(i) }
                            .filter { r -> r != null }
                            .toList()
                    }
                    rawResult?.let { r ->
                        results = r.map { rr -> Cardholder(rr) }
                    }
                    val next = response.jsonObject.optJSONObject("next")?.let { j -> Link(j) }
                    val authenticate = response.jsonObject.optJSONObject("authenticate")
                    // A missing "results" array gives an empty list; "authenticate" is passed on
                    // as-is and may be null.
                    CardholderSearchResult(results ?: emptyList(), next, authenticate)
                }
    }

    /**
     * Searches by a typed card number and an already combined region and facility value; here
     * top=100 is added before the card parameters.
     */
    fun cardholderSearch(link: Link, cardNumber: String, regionAndFacility: Int): Observable<CardholderSearchResult> {
        Util.ParameterAssert(link)
        Util.ParameterAssert(cardNumber)
        val searchLink: Link
        try {
            searchLink = appendTop100ToQuery(link)
                .withQueryParameter(SearchType.CARD_NUMBER.key, String.format(Locale.US, "\"%s\"", cardNumber))
                .withQueryParameter(SearchType.CARD_FACILITY_CODE.key, String.format(Locale.US, "\"%d\"", regionAndFacility))

        } catch (e: MalformedURLException) {
            LOG.error("Could not generate searchLink from cardNumber:{}  regionAndFacility:{}", cardNumber, regionAndFacility)
            return Observable.error<CardholderSearchResult>(e)
        }

        LOG.trace(searchLink.toString())
        return runSearch(searchLink)
    }

    // ****************** SEARCH CRITERIA


    private fun searchLinkFromSearchCriteria(criteria: SearchCriteria, link: Link): Link {
        Util.ParameterAssert(link)
        Util.ParameterAssert(criteria)
        var searchLink = appendTop100ToQuery(Link(link.toString()))
        if (!Util.isNullOrEmpty(criteria.name)) {
            searchLink = searchLink.withQueryParameterF(SearchType.NAME.key, criteria.name)
        }
        if (!Util.isNullOrEmpty(criteria.divisionIds)) {
            val ids = criteria.divisionIds
            // Division ids are joined with commas, so ids 3 and 7 become the single value 3,7.
            val commaDelimitedDivisionIds = TextUtils.join(",", ids)
            LOG.info("SearchService: {}", commaDelimitedDivisionIds)
            searchLink = searchLink.withQueryParameterF(SearchType.DIVISION_IDS.key, commaDelimitedDivisionIds)
        }
        return searchLink
    }

    private fun searchLinkFromCardholderSearchCriteria(criteria: CardholderSearchCriteria, link: Link, config: CardholderSearchConfig): Link {
        // An empty search value returns just the base URL with top=100, giving an unfiltered
        // listing.
        var searchLink = appendTop100ToQuery(Link(link.url))
        val searchValue = criteria.value
        if (searchValue.isEmpty())
            return searchLink

        // Pipes are doubled before use, so a|b becomes a||b and is not confused with the separator
        // the ANY search puts between alternatives.
        val convertedValue = escapePipeCharacter(searchValue)

        try {
            when (criteria.filter.type) {
                SearchType.NAME -> searchLink = searchLink.withQueryParameter(criteria.filter.key, convertedValue)

                SearchType.CARD_NUMBER -> {
                    var searchTerm: String = convertedValue
                    // Only the EXACT option wraps the term in double quotes; other options send it
                    // unquoted.
                    if (config.cardSearch == CardholderSearchConfig.MatchKindSearchOption.EXACT)
                        searchTerm = "\"" + searchTerm + "\""
                    searchLink = searchLink.withQueryParameter(criteria.filter.key, searchTerm)
                }

                SearchType.PDF_VALUE -> {
                    // A PDF filter is applied only if the config lists a PDF with the same key;
                    // otherwise the link keeps only the top limit.
                    val pdf = config.getSearchPDFs().firstOrNull { it.key == criteria.filter.key }
                    if (pdf != null) {
                        var searchTerm = convertedValue
                        if (pdf.matchKindSearchOption == CardholderSearchConfig.MatchKindSearchOption.EXACT) {
                            searchTerm = "\"$searchTerm\""
                        }
                        searchLink = searchLink.withQueryParameterF(criteria.filter.key, searchTerm)
                    }
                }

                // The ANY search packs several alternatives into the single name parameter: the
                // bare value, then a card-number alternative unless card search is NONE, then one
                // alternative per configured search PDF.
                SearchType.ANY -> {
                    val searches = ArrayList<String>()
                    searches.add(convertedValue)

                    if (config.cardSearch != CardholderSearchConfig.MatchKindSearchOption.NONE) {
                        var searchTerm = convertedValue
                        if (config.cardSearch == CardholderSearchConfig.MatchKindSearchOption.EXACT)
                            searchTerm = "\"$searchTerm\""
                        searches.add(SearchType.CARD_NUMBER.key + "=" + searchTerm)
                    }

                    if (config.getSearchPDFs().isNotEmpty()) {
                        for (pdf in config.getSearchPDFs()) {
                            var searchTerm = convertedValue
                            if (pdf.matchKindSearchOption == CardholderSearchConfig.MatchKindSearchOption.EXACT)
                                searchTerm = "\"" + searchTerm + "\""

                            searches.add(pdf.key + "=" + searchTerm)
                        }
                    }
                    // With value smith, EXACT card search and one non-exact PDF, the parts are
                    // smith, the card key followed by ="smith", and the PDF key followed by
                    // =smith, joined by pipes.
                    val joined = Util.joinString(searches, "|")
                    searchLink = searchLink.withQueryParameter(SearchType.NAME.key, joined)
                }

                else -> throw FatalError("Unknown cardholder search type")
            }
        } catch (e: MalformedURLException) {
            // On a URL error the caller gets the original link back, without top=100 or any
            // filter.
            LOG.error("Could not generate searchLink!", e)
            return link
        }

        return searchLink
    }

    /**
     * Emits nothing and completes when the metadata or its config link is absent, so subscribers
     * get no config instead of an error.
     */
    fun loadCardholderSearchConfig(): Observable<CardholderSearchConfig>{
        val configURL = getCardholderSearchMetadata()?.configHref?.url ?: return Observable.empty()
        return mSession.request(configURL, "GET", null)
                .map { response -> CardholderSearchConfig(response.jsonObject!!) }
    }

    // ****************** HELPERS


    private fun escapePipeCharacter(input: String): String {
        // Each pipe is replaced by two; text without pipes comes back unchanged.
        Util.ParameterAssert(input)
        return input.replace("|", "||")
    }

    /**
     * The logger and the top-limit helper are shared by all instances, and the helper can be
     * called without a SearchService.
     */
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(SearchService::class.java)
        /**
         * Adds top=100 to the given link; every search path in this class goes through it to cap a
         * page at that number of results.
         */
        fun appendTop100ToQuery(link: Link): Link {
            return link.withQueryParameter("top", "100")
        }
    }
}
