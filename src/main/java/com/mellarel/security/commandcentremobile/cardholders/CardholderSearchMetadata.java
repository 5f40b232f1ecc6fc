/*
 * Holds the links a cardholder search needs, one for cardholders and one for the search config,
 * plus optional thumbnail settings and a record of the last search. All of these are set in the
 * constructor, and only the thumbnails may be null.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.items.UserSearchInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CardholderSearchMetadata {
    @NonNull
    private Link mHref;
    @NonNull
    private Link mConfigHref;
    @Nullable
    private CardholderThumbnail mThumbnails;
    @NonNull
    private UserSearchInfo mLastSearch = new UserSearchInfo();

    /**
     * "cardholders" and "config" must be JSON objects, and "thumbnails" is optional. A
     * JSONException is passed to the caller, so no instance is made with null links.
     */
    public CardholderSearchMetadata(@NonNull final JSONObject jsonObject) throws JSONException {
        mHref = new Link(jsonObject.getJSONObject("cardholders"));
        mConfigHref = new Link(jsonObject.getJSONObject("config"));

        final JSONObject thumbnailsObject = jsonObject.optJSONObject("thumbnails");
        if (thumbnailsObject != null) {
            mThumbnails = new CardholderThumbnail(thumbnailsObject);
        }

        // Each instance gets a fresh UserSearchInfo here, replacing the one from the field
        // initializer, and getLastSearch returns this same object rather than a copy.
        mLastSearch = new UserSearchInfo();
    }

    @NonNull
    public Link getHref() {
        return mHref;
    }

    @NonNull
    public Link getConfigHref() {
        return mConfigHref;
    }

    @Nullable
    public CardholderThumbnail getThumbnails() {
        return mThumbnails;
    }

    @NonNull
    public UserSearchInfo getLastSearch() {
        return mLastSearch;
    }
}
