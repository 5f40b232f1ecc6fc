/*
 * Holds the search settings for one personal data field, parsed once from a JSON object in the
 * constructor. The field's "id" also forms its key, which CardholderSearchMatchedOn uses to look
 * this config up by key. The match kind then decides how a field value is compared with a search
 * term.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.SearchType;

import org.json.JSONObject;

public class CardholderSearchConfigPDF {
    @NonNull
    private String mName;
    private int mDatabaseId;
    @NonNull
    private Link mHref;
    private boolean mDisplay;
    @NonNull
    private DataType mType;
    @NonNull
    private String mKey;
    @NonNull
    private CardholderSearchConfig.MatchKindSearchOption mMatchKindSearchOption = CardholderSearchConfig.MatchKindSearchOption.NONE;

    /**
     * Each constant carries the text used for it in the JSON "type" field, and toString returns
     * that text rather than the constant name, for example "strEnum" for STR_ENUM.
     */
    public enum DataType {
        UNKNOWN("unknown"), STRING("string"), IMAGE("image"), STR_ENUM("strEnum"), NUMERIC("numeric"),
        DATE("date"), ADDRESS("address"), PHONE("phone"), EMAIL("email"), MOBILE("mobile");

        private String mValue;

        DataType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @NonNull
        @Override
        public String toString() {
            return mValue;
        }

        /**
         * Every constant is scanned for an exact, case-sensitive match, and null or unrecognised
         * text returns UNKNOWN instead of throwing.
         */
        public static DataType fromString(@Nullable final String value) {
            for (DataType type : DataType.values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return DataType.UNKNOWN;
        }
    }

    public CardholderSearchConfigPDF(@NonNull final JSONObject jsonObject) {
        Util.ParameterAssert(jsonObject);

        mHref = new Link(jsonObject.optString("href"));
        mName = Util.optStringNullable(jsonObject, "name");
        // A missing id gives 0, and that 0 then also appears in the key.
        mDatabaseId = jsonObject.optInt("id", 0);

        String optionStr = jsonObject.optString("search");

        // An empty "search" keeps NONE; "partial" gives PARTIAL, and any other text, such as
        // "exact" or a misspelling, gives EXACT.
        if (!Util.isNullOrEmpty(optionStr)) {
            mMatchKindSearchOption = optionStr.equals("partial") ? CardholderSearchConfig.MatchKindSearchOption.PARTIAL : CardholderSearchConfig.MatchKindSearchOption.EXACT;
        }

        mDisplay = jsonObject.optBoolean("display", false);
        mType = DataType.fromString(Util.optStringNullable(jsonObject, "type"));
        // The key is the PDF_VALUE key with the id appended, so id 42 gives that key followed by
        // "42", and two configs with the same id share a key.
        mKey = SearchType.PDF_VALUE.getKey() + mDatabaseId;
    }

    public DataType getType() {
        return mType;
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public Link getHref() {
        return mHref;
    }

    public boolean getDisplay() {
        return mDisplay;
    }

    @NonNull
    public CardholderSearchConfig.MatchKindSearchOption getMatchKindSearchOption() {
        return mMatchKindSearchOption;
    }

    public int getDatabaseId() {
        return mDatabaseId;
    }
}
