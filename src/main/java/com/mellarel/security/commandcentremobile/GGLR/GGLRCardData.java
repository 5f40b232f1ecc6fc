/*
 * Holds four numeric card fields set by the constructor; equality and hashCode both use all four,
 * so instances with the same values are equal and hash alike.
 */
package com.mellarel.security.commandcentremobile.GGLR;

public class GGLRCardData {

    long number;
    int facilityCode;
    int regionCode;


    int issueNumber;

    public GGLRCardData(long number, int facilityCode, int regionCode, int issueNumber) {
        this.number = number;
        this.facilityCode = facilityCode;
        this.regionCode = regionCode;
        this.issueNumber = issueNumber;
    }

    /**
     * Overload rather than override; equals(Object) calls it after its type check, and a null
     * argument gives false.
     */
    public boolean equals(GGLRCardData other)
    {
        if (other == null)
            return false;

        return  this.number == other.number &&
                this.facilityCode == other.facilityCode &&
                this.regionCode == other.regionCode &&
                this.issueNumber == other.issueNumber;
    }

    @Override
    public boolean equals (Object other)
    {
        if (other instanceof GGLRCardData)
            return this.equals((GGLRCardData)other);

        return false;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit number into 32 bits by XOR of its two halves, then mixes in each int
        // with 31. Example: number 0x100000002 folds to 3, and with facility 5, region 0 and issue
        // 1 the steps give 98, 3038, then 94179.
        int result = (int) (number ^ (number >>> 32));
        result = 31 * result + facilityCode;
        result = 31 * result + regionCode;
        result = 31 * result + issueNumber;
        return result;
    }


    public long getNumber() {
        return number;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public int getFacilityCode() {
        return facilityCode;
    }

    public int getRegionCode() {
        return regionCode;
    }
}
