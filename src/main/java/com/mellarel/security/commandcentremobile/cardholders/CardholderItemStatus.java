/*
 * Wraps a cardholder status read from a JSON object: an optional display value and a status type.
 * create returns null for a null object and otherwise calls the constructor, which maps the "type"
 * text through ItemStatusType.fromString, so the type is never null. The type then picks a colour
 * resource, while getDisplayableExpiry formats a date without using either stored field.
 */
package com.mellarel.security.commandcentremobile.cardholders;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CardholderItemStatus {
    private final String mValue;
    private final ItemStatusType mType;

    @Nullable
    public static CardholderItemStatus create(@Nullable final JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        return new CardholderItemStatus(jsonObject);
    }

    public CardholderItemStatus(@NonNull final JSONObject jsonObject) {
        mValue = Util.optStringNullable(jsonObject, "value");
        // optString yields an empty string for a missing "type", which fromString maps to
        // INACTIVE.
        mType = ItemStatusType.fromString(jsonObject.optString("type"));
    }

    public String getValue() {
        return mValue;
    }

    public ItemStatusType getType() {
        return mType;
    }

    @ColorRes
    public int getStatusColorResourceId() {
        // INACTIVE and EXPIRED share one colour, and ACTIVE falls through to the default to get
        // the clear colour.
        switch (mType) {
            case INACTIVE:
                return R.color.alizarin;
            case PENDING:
                return R.color.peter_river;
            case EXPIRY_DUE:
                return R.color.colorPrimary;
            case EXPIRED:
                return R.color.alizarin;
            case ACTIVE:
            default:
                return R.color.clear;
        }
    }

    @NonNull
    public String getDisplayableExpiry(@NonNull final Date date, @NonNull final Date currentDate) {
        final Calendar cal = Calendar.getInstance();
        final Calendar currentCal = Calendar.getInstance();
        cal.setTime(date);
        currentCal.setTime(currentDate);
        if (cal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)) {
            return Util.formattedVeryShortDate(date);
        }
        return Util.formattedVeryShortDateWithYear(date);
    }

    public enum ItemStatusType {
        INACTIVE, ACTIVE, PENDING, EXPIRY_DUE, EXPIRED;

        public static ItemStatusType fromString(@NonNull final String str) {
            // Matching is case-sensitive, so "Active", an empty string or any unknown text gives
            // INACTIVE.
            switch (str) {
                case "active":
                    return ACTIVE;
                case "pending":
                    return PENDING;
                case "expiryDue":
                    return EXPIRY_DUE;
                case "expired":
                    return EXPIRED;
                case "inactive":
                default:
                    return INACTIVE;
            }
        }
    }
}
