package com.mellarel.security.commandcentremobile.items;

import java.util.ArrayList;

/**
 * A name and a list of division ids used as search criteria.
 */
public class SearchCriteria {



    /* ---- Members ---- */

    private String mName;
    private ArrayList<String> mDivisionIds;



    /* ---- Lifecycle ---- */

    /**
     * Constructor.
     */
    private SearchCriteria() {
        mName = "";
        mDivisionIds = new ArrayList<>();
    }

    /**
     * Constructor.
     * @param name String
     * @param divisionIds ArrayList
     */
    public SearchCriteria(String name, ArrayList<String> divisionIds) {

        this();

        mName = name;
        // Both values are stored as given. The list is not copied, and null is not replaced by the
        // defaults.
        mDivisionIds = divisionIds;
    }



    /* ---- Methods ---- */

    /**
     * The description.
     * @return String
     */
    public String description() {

        // The division list is rendered with ArrayList.toString, for example [1, 2].
        return String.format("<SearchCriteria name=%s, division=%s",
                mName,
                mDivisionIds.toString());
    }



    /* ---- Getters ---- */

    /**
     * Gets the name.
     * @return String
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the division ID's.
     * @return ArrayList
     */
    public ArrayList<String> getDivisionIds() {return mDivisionIds;}

}
