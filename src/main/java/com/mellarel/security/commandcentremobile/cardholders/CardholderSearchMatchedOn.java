/*
 * Explains why a cardholder matched a search term by building readable "matched on" text from
 * resource strings. populateMatchedOnForValue picks the name, card-number or personal-data-field
 * check by SearchType, or runs them all for ANY, and returns null when nothing matched. Each check
 * goes through the four-argument isValueMatching, which compares trimmed, lower-cased text as an
 * exact match, a quoted exact match, an anchored wildcard pattern or a substring, depending on the
 * match kind. regexFromValue turns the * % and _ wildcards into that pattern.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import static com.mellarel.security.commandcentremobile.common.Util.isNullOrEmpty;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.Card;
import com.mellarel.security.commandcentremobile.items.SearchType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CardholderSearchMatchedOn {
    public static String populateMatchedOnForValue(@Nullable final String searchTerm,
                                            @NonNull final Pattern regex,
                                            @NonNull final SearchType searchType,
                                            @NonNull final String searchPdfConfigKey,
                                            @NonNull final Cardholder cardholder,
                                            @NonNull final CardholderSearchConfig config,
                                            @NonNull final Context context) {
        // A null or empty term describes no match, so no field is checked.
        if (isNullOrEmpty(searchTerm)) {
            return null;
        }

        switch (searchType) {
            case NAME:
                return matchOnName(searchTerm, regex, cardholder.getFirstName(), cardholder.getLastName(), context);
            case CARD_NUMBER:
                return matchOnCardNumber(searchTerm, regex, cardholder.getCards(), config, context);
            case PDF_VALUE:
                // The key names one configured field, and a key with no config is treated as a
                // fatal error rather than as no match.
                CardholderSearchConfigPDF searchPDF = config.getSearchPDFs().stream().filter(s -> s.getKey().equals(searchPdfConfigKey)).findFirst().orElse(null);
                if (searchPDF == null) {
                    throw new FatalError("populateMatchedOnForValue failed to find PDF with key " + searchPdfConfigKey);
                }
                Util.ParameterAssert(searchPDF, "Search PDF cannot be null");
                return matchOnPdf(searchTerm, regex, searchPDF, cardholder.getPersonalDataFields(), context);
            case ANY:
                final List<String> matchingFields = new ArrayList<>();
                Util.addIfNonNull(matchingFields, matchOnName(searchTerm, regex, cardholder.getFirstName(), cardholder.getLastName(), context));

                // Names are always checked, card numbers only when card search is not NONE, and
                // each configured field in turn; each non-null result becomes one entry in the
                // joined text.
                if (config.getCardSearch() != CardholderSearchConfig.MatchKindSearchOption.NONE) {
                    Util.addIfNonNull(matchingFields, matchOnCardNumber(searchTerm, regex, cardholder.getCards(), config, context));
                }
                for (CardholderSearchConfigPDF pdfConfig : config.getSearchPDFs()) {
                    Util.addIfNonNull(matchingFields, matchOnPdf(searchTerm, regex, pdfConfig, cardholder.getPersonalDataFields(), context));
                }

                return 0 < matchingFields.size() ? Util.joinString(matchingFields, context.getString(R.string.list_item_separator)) : null;
            default:
                return null;
        }
    }

    public static Pattern regexFromValue(@Nullable final String searchValue) {
        // The steps run in order: lower-case, turn * into % so both wildcards share one path, put
        // a backslash before each regex metacharacter, then expand % to .* and _ to one character.
        // The anchors make the whole value match, so "sm*" gives ^sm.*$, which matches "smith" but
        // not "blacksmith".
        return Pattern.compile(
                "^" +
                        searchValue.toLowerCase().replace("*", "%")
                                .replaceAll("(?=[]\\[+|(){}^*?$./\\\\])", "\\\\")
                                .replace("%", ".*")
                                .replace("_", ".{1}") +  // underscore matches any single character
                        "$");
    }

    private static String matchOnName(@NonNull final String searchValue,
                                      @NonNull final Pattern regex,
                                      @Nullable final String firstName,
                                      @Nullable final String lastName,
                                      @NonNull final Context context) {
        // The word count only chooses a branch; a term with no words after splitting takes no
        // branch, and null is returned.
        final List<String> nameParts = splitOnWhiteSpace(searchValue);
        final boolean isSearchTermQuoted = isExactMatching(searchValue);
        final List<String> matches = new ArrayList<>();

        if (isSearchTermQuoted || nameParts.size() == 1) {  // quoted term or a single word
            if (!isNullOrEmpty(firstName) && isValueMatching(firstName, searchValue, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL)) {
                matches.add(String.format(context.getString(R.string.cardholder_first_name), firstName));
            }

            // The last name is compared with one trailing comma removed, so the term "Smith,"
            // still finds "Smith".
            if (!isNullOrEmpty(lastName) && isValueMatching(lastName, trimTrailingComma(searchValue), regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL)) {
                matches.add(String.format(context.getString(R.string.cardholder_last_name), lastName));
            }

            if (0 == matches.size()) { // nothing matched
                // The combined name is tried only when neither part matched alone, so a quoted
                // term that spans both names can still match; its layout comes from the
                // cardholder_last_name_first_name resource.
                final String displayName = String.format(context.getString(R.string.cardholder_last_name_first_name), lastName, firstName);

                if (isValueMatching(displayName, searchValue, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL)) {
                    matches.add(String.format(context.getString(R.string.cardholder_name), displayName));
                }
            }
        } else if (2 == nameParts.size()) { // two words
            // Each name may match either word, so both "John Smith" and "Smith, John" report first
            // and last name for a cardholder named John Smith, because the comma in "Smith," is
            // trimmed before the last-name check.
            final String partialName1 = nameParts.get(0);
            final String partialName2 = nameParts.get(1);

            if (!isNullOrEmpty(firstName) && (isValueMatching(firstName, partialName1, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) || isValueMatching(firstName, partialName2, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL))) {
                matches.add(String.format(context.getString(R.string.cardholder_first_name), firstName));
            }

            if (!isNullOrEmpty(lastName) && (isValueMatching(lastName, trimTrailingComma(partialName1), regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) || isValueMatching(lastName, trimTrailingComma(partialName2), regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL))) {
                matches.add(String.format(context.getString(R.string.cardholder_last_name), lastName));
            }
        } else if (nameParts.size() >= 3) { // three or more words, only the first three are used
            // Word two is tried only inside the pairs 1-2 and 2-3, never alone, and any words
            // after the third are ignored.
            final String word1 = nameParts.get(0);
            final String word2 = nameParts.get(1);
            final String word3 = nameParts.get(2);
            final String word1_2 = String.format("%s %s", word1, word2);
            final String word2_3 = String.format("%s %s", word2, word3);

            if (!isNullOrEmpty(firstName) && (isValueMatching(firstName, word1, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) ||
                    isValueMatching(firstName, word1_2, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) ||
                    isValueMatching(firstName, word2_3, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) ||
                    isValueMatching(firstName, word3, regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL))) {
                matches.add(String.format(context.getString(R.string.cardholder_first_name), firstName));
            }

            if (!isNullOrEmpty(lastName) && (isValueMatching(lastName, trimTrailingComma(word1), regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) ||
                    isValueMatching(lastName, trimTrailingComma(word1_2), regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) ||
                    isValueMatching(lastName, trimTrailingComma(word2_3), regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL) ||
                    isValueMatching(lastName, trimTrailingComma(word3), regex, CardholderSearchConfig.MatchKindSearchOption.PARTIAL))) {
                matches.add(String.format(context.getString(R.string.cardholder_last_name), lastName));
            }
        }

        return 0 <  matches.size() ? Util.joinString(matches, context.getString(R.string.list_item_separator)) : null;
    }

    private static String matchOnCardNumber(@NonNull final String searchValue,
                                            @NonNull final Pattern regex,
                                            @Nullable final List<Card> cards,
                                            @NonNull final CardholderSearchConfig config,
                                            @NonNull final Context context) {
        if (isNullOrEmpty(cards)) {
            return null;
        }

        final List<String> matches = new ArrayList<>();

        for (Card card : cards) {
            // String.format("%s", ...) turns the number into text whatever its type. The match
            // kind comes from the configuration, so when card search is NONE, isValueMatching
            // rejects every card even on the CARD_NUMBER path.
            if (isValueMatching(String.format("%s", card.getNumber()), searchValue, regex, config.getCardSearch())) {
                matches.add(String.format(context.getString(R.string.quoted_item), card.getNumber()));
            }
        }

        // Each matching number is quoted, the quoted numbers are joined with the list separator,
        // and the whole list is wrapped once in the card-number resource.
        return 0 < matches.size() ? String.format(context.getString(R.string.cardholder_card_number), Util.joinString(matches, context.getString(R.string.list_item_separator))) : null;
    }

    public static String matchOnPdf(@NonNull final String searchValue,
                                    @NonNull final Pattern regex,
                                    @NonNull final CardholderSearchConfigPDF configPDF,
                                    @Nullable final List<PersonalDataField> cardholderPDFs,
                                    @NonNull final Context context) {
        if (isNullOrEmpty(cardholderPDFs)) {
            return null;
        }

        // Only fields whose database id equals the config's id are compared, and the first match
        // returns at once, so each config reports at most one field.
        for (PersonalDataField pdf : cardholderPDFs) {
            if (pdf.getDatabaseId() == configPDF.getDatabaseId() && isValueMatching(String.format("%s", pdf.getValue()), searchValue, regex, configPDF.getMatchKindSearchOption())) {
                return String.format(context.getString(R.string.cardholder_pdf_name_and_value), pdf.getName(), pdf.getValue());
            }
        }

        return null;
    }

    @NonNull
    public static List<String> splitOnWhiteSpace(@NonNull final String str) {
        // Splitting on runs of whitespace leaves an empty first piece when the text starts with
        // whitespace, so " john" gives "" and "john"; the length check then drops the empty piece.
        String[] words = str.split("\\s+");
        List<String> list = new ArrayList<>();

        for (String word : words) {
            if (0 < word.length()) {
                list.add(word);
            }
        }

        return list;
    }

    public static boolean isExactMatching(@NonNull final String str) {
        // Requiring more than one character stops a lone quote mark from counting as both the
        // opening and the closing quote; two quote marks with nothing between still qualify and
        // unquote to an empty string.
        return 1 < str.length() && str.startsWith("\"") && str.endsWith("\"");
    }

    public static boolean isValueMatching(@NonNull final String value,
                                          @NonNull final String filterTerm,
                                          @NonNull final Pattern regex,
                                          @NonNull final CardholderSearchConfig.MatchKindSearchOption searchOption) {
        Util.ParameterAssert(value);
        Util.ParameterAssert(filterTerm);

        // Both sides are trimmed and lower-cased, so case and outer spaces do not affect the EXACT
        // or substring results.
        final String lowerValue = value.trim().toLowerCase();
        String term = filterTerm.trim().toLowerCase();

        switch (searchOption) {
            // EXACT compares the whole term as typed, quotes included.
            case EXACT:
                return lowerValue.equalsIgnoreCase(term);
            case PARTIAL: {
                // The quote test runs on the untrimmed filterTerm, so a quoted term with outer
                // spaces is not treated as quoted here. A quoted term like "smith" in quotes
                // matches only a value equal to smith, ignoring case.
                if (isExactMatching(filterTerm)) {
                    return lowerValue.equalsIgnoreCase(removeDoubleQuotes(filterTerm));
                }

                if (doesValueContainWildcards(filterTerm)) {
                    // Uses a pattern built from filterTerm, so a single word is matched on its own.
                    return isValueMatching(value, regexFromValue(term));
                }

                // The length check stops an empty or space-only term from matching every value,
                // since any string contains the empty string.
                return lowerValue.contains(term) && 0 < term.length();
            }
            // NONE lands here and never matches.
            default:
                return false;
        }
    }

    public static boolean isValueMatching(@NonNull final String value, @NonNull final Pattern regex) {
        Util.ParameterAssert(value);

        // With a pattern from regexFromValue, the anchors make find() require the whole
        // lower-cased value to match, and the value is not trimmed here.
        return regex.matcher(value.toLowerCase()).find();
    }

    public static boolean doesValueContainWildcards(@NonNull final String value) {
        Util.ParameterAssert(value);

        // An underscore counts as a wildcard, so a term such as "o_neil" is matched as a pattern,
        // with _ standing for any one character.
        return value.contains("*") || value.contains("%") || value.contains("_");
    }

    @NonNull
    private static String trimTrailingComma(@NonNull final String value) {
        // Only one trailing comma is removed, so "Smith,," keeps one comma.
        return value.endsWith(",") ?  value.substring(0, value.length() - 1) : value;
    }

    @NonNull
    public static String removeDoubleQuotes(@NonNull final String value) {
        return isExactMatching(value) ? value.substring(1, value.length() - 1) : value;
    }
}
