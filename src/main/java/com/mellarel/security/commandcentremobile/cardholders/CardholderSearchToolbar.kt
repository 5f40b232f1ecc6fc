/*
 * Provides the cardholder search bar: a SearchView for query text and a button that opens a dialog
 * for choosing what to search by. Query edits and submits reach the delegate as searchForText or
 * abandonSearch. The search-by items live in searchByTypes, whose setter shows or hides the
 * button, refreshes the hint and reports the current selection to the delegate.
 * populateSearchTypes builds that list from a CardholderSearchConfig, and because attaching to a
 * window resets the list to empty, it must be assigned after attachment.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SearchView

import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.items.SearchType

class CardholderSearchToolbar(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), SearchView.OnQueryTextListener,
    SearchByTypeSelected {
    /**
     * Receives searches and selection changes; while it is null, those events are dropped.
     */
    var delegate: CardholderSearchToolbarDelegate? = null

    private val mSearchView: SearchView
    private val mSearchByButton: ImageButton
    /**
     * Set by clearSearchText so that the next query change returns early instead of abandoning the
     * search.
     */
    private var mClearing: Boolean

    companion object {
        /**
         * Builds the unselected catch-all item that populateSearchTypes always appends last.
         */
        fun searchByAny(context: Context): CardholderSearchByItem {
            return CardholderSearchByItem(
                SearchType.ANY.key,
                SearchType.ANY,
                context.getString(R.string.cardholder_search_type_all),
                false,
            )
        }

        /**
         * Items are ordered name, card number (only when card search is enabled), each searchable
         * PDF, then any. The item whose key matches lastSelectedFilter is selected; with no match,
         * the any item is, e.g. a previous filter on a PDF that is no longer searchable falls back
         * to any.
         */
        fun populateSearchTypes(
            config: CardholderSearchConfig,
            lastSelectedFilter: CardholderSearchFilter,
            context: Context
        ): List<CardholderSearchByItem> {
            val newTypes = mutableListOf<CardholderSearchByItem>()

            newTypes.add(
                CardholderSearchByItem(
                    SearchType.NAME.key,
                    SearchType.NAME,
                    context.getString(R.string.cardholder_search_type_name),
                    false,
                )
            )

            if (config.cardSearch != CardholderSearchConfig.MatchKindSearchOption.NONE) {
                newTypes.add(
                    CardholderSearchByItem(
                        SearchType.CARD_NUMBER.key,
                        SearchType.CARD_NUMBER,
                        context.getString(R.string.cardholder_search_type_card_number),
                        false,
                    )
                )
            }

            // Add the search PDFs before the 'any' field
            val pdfSearchTypes = config.getSearchPDFs()
            if (pdfSearchTypes.isNotEmpty()) {
                for (pdf in pdfSearchTypes) {
                    // An unnamed PDF gets a fixed English label rather than a string resource.
                    val name = pdf.name ?: "Unknown Personal Data Field"
                    newTypes.add(
                        CardholderSearchByItem(
                            pdf.key,
                            SearchType.PDF_VALUE,
                            name,
                            false,
                        )
                    )
                }
            }
            newTypes.add(searchByAny(context))

            // Select an item based on the last selected filter
            var selectionValid = false
            for (type in newTypes) {
                if (type.key == lastSelectedFilter.key) {
                    type.setIsSelected(true)
                    selectionValid = true
                }
            }
            if (!selectionValid) {
                // The last item is always the any item appended just above, which makes it the
                // fallback.
                newTypes.last().setIsSelected(true)
            }

            return newTypes
        }
    }

    init {
        View.inflate(context, R.layout.cardholder_search_view, this)
        mClearing = false

        mSearchView = findViewById(R.id.searchView)
        mSearchByButton = findViewById(R.id.searchByButton)

        mSearchView.setOnQueryTextListener(this)

        // The dialog gets the current items, the current selection and this toolbar as its
        // SearchByTypeSelected callback.
        mSearchByButton.setOnClickListener {
            CardholderSearchByDialog(
                context,
                this,
                searchByTypes,
                getSelectedSearchByType(),
            ).show()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resets on every attach, which hides the button and passes a null selection to the
        // delegate until new items are assigned.
        searchByTypes = listOf()
    }

    override fun clearFocus() {
        mSearchView.clearFocus()
    }

    /**
     * Each assignment updates the button visibility and hint and then notifies the delegate, so
     * the delegate must be set first to hear about it.
     */
    var searchByTypes: List<CardholderSearchByItem> = listOf()
        set(newValue) {
            field = newValue
            if (shouldDisplayMenu(field)) {
                mSearchByButton.visibility = VISIBLE
            } else {
                mSearchByButton.visibility = GONE
            }

            updateSearchHint()

            delegate?.setSelectedSearchByType(getSelectedSearchByType())
        }

    /**
     * Returns the first selected item, or null when none is selected.
     */
    override fun getSelectedSearchByType(): CardholderSearchByItem? {
        return searchByTypes.firstOrNull { it.isSelected }
    }

    /**
     * Selects the items whose key matches and deselects the rest, then refreshes the hint and
     * forwards the new choice to the delegate.
     */
    override fun setSelectedSearchByType(newValue: CardholderSearchByItem?) {
        for (searchByType in searchByTypes) {
            searchByType.setIsSelected(searchByType.key == newValue?.key)
        }

        updateSearchHint()

        delegate?.setSelectedSearchByType(newValue)
    }

    private fun updateSearchHint() {
        val selectedFilter = getSelectedSearchByType()
        val selectedFilterType = selectedFilter?.type

        // No selection, a selection without a type, or any uses the generic hint; every other type
        // formats the prefix string with its display name.
        if (selectedFilter == null || selectedFilterType == null || selectedFilterType == SearchType.ANY) {
            mSearchView.queryHint = context.getString(R.string.cardholder_search_query_hint)
        } else {
            val prefix = context.getString(R.string.cardholder_search_query_hint_prefix)
            val hint = String.format(prefix, selectedFilter.displayName)
            mSearchView.queryHint = hint
        }
    }

    /** Whether to display the search by selector button in the toolbar */
    private fun shouldDisplayMenu(searchByTypes: List<CardholderSearchByItem>): Boolean {
        // Example: [name, any] hides the button because there is no real choice; [name, card
        // number, any] shows it.
        if (searchByTypes.isEmpty() || searchByTypes.size == 1) {
            return false
        }

        if (searchByTypes.size == 2 && searchByTypes.any { it.type == SearchType.ANY }) {
            return false
        }

        return true
    }

    fun clearSearchText() {
        mClearing = true
        // Passing false means no submit; the flag makes the resulting change callback do nothing.
        mSearchView.setQuery("", false)
    }

    /**
     * Empty text abandons the search; the submit is always reported as handled.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        if (query == null || query.isEmpty()) {
            delegate?.abandonSearch()
        } else {
            delegate?.searchForText(query)
        }
        return true
    }

    override fun onQueryTextChange(query: String?): Boolean {
        // Ignore any query text changes that occur when clearing for a new query
        if (mClearing) {
            mClearing = false
            return false
        }

        // Empty text abandons at once, while text shorter than three characters is ignored, e.g.
        // ab waits and abc searches; returning false leaves the event to SearchView.
        if (query == null || query.isEmpty()) {
            delegate?.abandonSearch()
            return true
        }

        if (query.length < 3) {
            return false
        }

        delegate?.searchForText(query)
        return true
    }
}
