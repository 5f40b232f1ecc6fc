/*
 * Holds the user's last search: the name text, the chosen divisions and whether it has run. It
 * converts to and from JSON under the keys searchName, searchHasRun and searchDivisions.
 * description gives a readable summary string of the same state.
 */
package com.mellarel.security.commandcentremobile.items;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSearchInfo {

    private final static Logger LOG = LoggerFactory.getLogger(UserSearchInfo.class);

    private ArrayList<Division> mSearchDivisions;
    private String mSearchName;
    private boolean mSearchHasRun;

    public UserSearchInfo() {
        mSearchDivisions = new ArrayList<>();
        mSearchName = "";
        mSearchHasRun = false;
    }

    public String description() {
        // Descriptions are joined by single spaces with no leading space, e.g. divisions "North"
        // and "South" give "North South", and an empty list gives "".
        StringBuilder divText = new StringBuilder();
        if (!mSearchDivisions.isEmpty()) {
            divText.append(mSearchDivisions.get(0).getDescription());
        }
        for (int i = 1; i < mSearchDivisions.size(); i++) {
            divText.append(" ");
            divText.append(mSearchDivisions.get(i).getDescription());
        }
        // For example, name "Smith" with the divisions above yields <LastSearch mName=Smith
        // division=North South>.
        return String.format("<LastSearch mName=%s division=%s>",
                mSearchName, divText.toString());
    }

    public JSONObject toJson() {
        try {
            JSONObject searchJson = new JSONObject();
            searchJson.put("searchName", mSearchName);
            searchJson.put("searchHasRun", mSearchHasRun);

            JSONArray searchDivisions = new JSONArray();
            for(Division div : mSearchDivisions) {
                searchDivisions.put(div.toJson());
            }
            searchJson.put("searchDivisions", searchDivisions);

            return searchJson;

        } catch(JSONException ex) {
            LOG.error(ex.getMessage(), ex);
        }

        // Reached only after a JSONException, so callers get an empty object rather than a partly
        // filled one.
        return new JSONObject();
    }

    public UserSearchInfo(JSONObject json) {
        // Applies the defaults first, so any missing key keeps an empty name, an empty division
        // list or false.
        this();
        try {
            if (json.has("searchName")) {
                mSearchName = json.getString("searchName");
            }
            if (json.has("searchHasRun")) {
                mSearchHasRun = json.getBoolean("searchHasRun");
            }

            if (json.has("searchDivisions")) {
                JSONArray divisionArray = json.getJSONArray("searchDivisions");
                for (int divIndex = 0; divIndex < divisionArray.length(); divIndex++) {
                    mSearchDivisions.add(new Division(divisionArray.getJSONObject(divIndex)));
                }
            }
        } catch (JSONException ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this search.
     */
    public ArrayList<Division> getSearchDivisions() {
        return mSearchDivisions;
    }

    public void setSearchDivisions(ArrayList<Division> searchDivisions) {
        // Stores the caller's list by reference rather than copying it.
        mSearchDivisions = searchDivisions;
    }

    public String getSearchName() {
        return mSearchName;
    }

    public void setSearchName(String searchName) {
        mSearchName = searchName;
    }

    public boolean getSearchHasRun() {
        return mSearchHasRun;
    }

    public void setSearchHasRun(boolean searchHasRun) {
        mSearchHasRun = searchHasRun;
    }
}
