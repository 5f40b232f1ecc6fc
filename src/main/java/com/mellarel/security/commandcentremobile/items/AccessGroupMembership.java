/*
 * Builds an immutable access-group membership record from one JSON object and exposes its name,
 * status and validity dates through CardholderStatusable. Every field is fixed in the constructor,
 * and the getters only return it.
 */
package com.mellarel.security.commandcentremobile.items;

import com.mellarel.security.commandcentremobile.cardholders.CardholderItemStatus;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.Date;

import org.json.JSONObject;

public class AccessGroupMembership
    implements CardholderStatusable
{
    private final String mName;
    private final CardholderItemStatus mStatus;
    private final Date mStartDate;
    private final Date mEndDate;

    public AccessGroupMembership(JSONObject json)
    {
        String name = Util.optStringNullable(json, "name");
        JSONObject jsonStatus = json.optJSONObject("status");
        // The status is null when the JSON has no "status" object.
        mStatus = jsonStatus == null ? null : new CardholderItemStatus(jsonStatus);
        mStartDate = Util.dateFromJSONString(Util.optStringNullable(json, "from"));
        mEndDate = Util.dateFromJSONString(Util.optStringNullable(json, "until"));

        JSONObject jsonAccessGroup = json.optJSONObject("accessGroup");
        // If a nested "accessGroup" object is present, its "name" wins, even when that name is
        // absent and comes back null. Otherwise the top-level "name" is used.
        mName = jsonAccessGroup != null ? Util.optStringNullable(jsonAccessGroup, "name") : name;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public CardholderItemStatus getStatus()
    {
        return mStatus;
    }

    @Override
    public Date getFromDate()
    {
        return mStartDate;
    }

    @Override
    public Date getUntilDate()
    {
        return mEndDate;
    }
}
