/*
 * Describes which field a cardholder search targets, as a key plus a SearchType, and persists one
 * such filter per operator URL in the CardholderSearchFilter table. writeFilter replaces the row
 * for an operator and readFilter returns it. When no row exists, readFilter falls back to the ANY
 * type and key, which is also what DEFAULT holds.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.SearchType;
import com.mellarel.security.commandcentremobile.services.Database;

public class CardholderSearchFilter {

    public static final CardholderSearchFilter DEFAULT = new CardholderSearchFilter(SearchType.ANY.getKey(), SearchType.ANY);

    @NonNull
    private final String mKey;
    @NonNull
    private final SearchType mType;

    @NonNull
    public static CardholderSearchFilter readFilter(@NonNull final Link webLink, @NonNull final Database database) {
        Util.ParameterAssert(webLink);
        Util.ParameterAssert(database);

        SearchType type = SearchType.ANY;
        String key = type.getKey();
        // The search type is stored as its enum ordinal, so reordering SearchType changes what
        // saved rows mean, and an ordinal past the end throws when used as an index.
        Cursor cursor = database.executeQuery("SELECT Operator, Type, Key FROM CardholderSearchFilter WHERE Operator = ?", webLink.getUrl().toString());
        try {
            // If several rows share the operator, the loop keeps the last row read.
            while (cursor.moveToNext()) {
                type = SearchType.values()[cursor.getInt(1)];
                key = cursor.getString(2);
            }
        } finally {
            cursor.close();
        }
        return new CardholderSearchFilter(key, type);
    }

    public static void writeFilter(@NonNull final CardholderSearchFilter filter, @NonNull final Link webAppLink, @NonNull final Database database) {
        Util.ParameterAssert(webAppLink);
        Util.ParameterAssert(database);

        database.inTransaction(transaction -> {
            final String operator = webAppLink.getUrl().toString();

            // Deleting before inserting, inside one transaction, stops this method from adding a
            // second row for the same operator.
            database.executeUpdate("DELETE FROM CardholderSearchFilter WHERE Operator = ?;", operator);
            database.executeUpdate("INSERT INTO CardholderSearchFilter (Operator, Type, Key) VALUES (?, ?, ?);", operator, filter.getType().ordinal(), filter.getKey());
            transaction.commit();
        });
    }

    public CardholderSearchFilter(@NonNull final String key,
                                  @NonNull final SearchType type) {
        mKey = key;
        mType = type;
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    @NonNull
    public SearchType getType() {
        return mType;
    }
}
