/*
 * Holds a pass holder's given name, family name and date of birth as immutable strings. Every
 * instance also reports the same fixed context identifier and the same fixed type name, whatever
 * values it was built with.
 */
package com.mellarel.nzcovidpass;

public class PublicCovidPass {

    private final String _givenName;
    private final String _familyName;
    private final String _dateOfBirth;

    public PublicCovidPass(String givenName, String familyName, String dateOfBirth) {
        _givenName = givenName;
        _familyName = familyName;
        _dateOfBirth = dateOfBirth;
    }

    public String getGivenName() {
        return _givenName;
    }

    public String getFamilyName() {
        return _familyName;
    }

    public String getDateOfBirth() {
        return _dateOfBirth;
    }

    public String getContext() {
        return "https://nzcp.covid19.health.nz/contexts/v1";
    }

    public String getType() {
        return "PublicCovidPass";
    }

}
