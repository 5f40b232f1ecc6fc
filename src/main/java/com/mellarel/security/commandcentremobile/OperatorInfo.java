/*
 * Holds an operator's link with first and last names, built directly, from a JSON object's "href",
 * "firstName" and "lastName" fields, or from a numeric id that becomes a link with empty names;
 * every path ends in the first constructor.
 */
package com.mellarel.security.commandcentremobile;

import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple container to store information about an Operator
 *
 */

public class OperatorInfo {

    private Link mLink;
    private String mFirstName;
    private String mLastName;

    public OperatorInfo(Link link, String firstName, String lastName) {
        // The link must be present; names passed directly may be null.
        Util.ParameterAssert(link);
        mLink = link;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public OperatorInfo(JSONObject object) throws JSONException {
        // "href" is required and getString throws JSONException when it is missing, while
        // optString gives an empty name when a field is absent.
        this(  new Link(object.getString("href"))
             , object.optString("firstName")
             , object.optString("lastName"));
    }

    public OperatorInfo(int operatorId) {
        this(new Link(String.format(Locale.getDefault(),"http://operator/%d", operatorId)), "", "");
    }
    public Link getLink() {
        return mLink;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
