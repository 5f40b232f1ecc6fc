package com.mellarel.security.commandcentremobile.common;

import java.util.Comparator;

/**
 * This class is an alpha numeric comparator class. Given 2 items this class returns a numeric index value. It first
 * converts the 2 elements to a lower case then strips away white space and leading zeroes. If what is left is a digit.
 * then we compare digits, when it reaches the end of the string and char is NULL then return the number of zero's stripped,
 * Otherwise return 1 if element 1 is greater or -1 if element 1 is lesser. Will throw a NullPointerException if an element is null.
 */
public class AlphanumComparator implements Comparator<String> {
    /**
     * Both strings start at a digit run. A longer run wins; at equal length the first differing
     * digit, held in bias, decides. "123" vs "99" gives +1, "12" vs "13" gives -1.
     */
    int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        // The longest run of digits wins.  That aside, the greatest
        // value wins, but we can't know that it will until we've scanned
        // both numbers to know that they have the same magnitude, so we
        // remember it in BIAS.
        for (;; ia++, ib++) {
            char ca = charAt(a, ia);
            char cb = charAt(b, ib);

            if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                return bias;
            } else if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return +1;
            } else if (ca < cb) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0)
                    bias = +1;
            } else if (ca == 0 && cb == 0) {
                return bias;
            }
        }
    }

    @Override
    public int compare(String o1, String o2) {
        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca, cb;
        int result;

        while (true) {
            nza = nzb = 0;

            ca = Character.toLowerCase(charAt(o1, ia));
            cb = Character.toLowerCase(charAt(o2, ib));

            // ignore leading spaces
            while (Character.isSpaceChar(ca) || ca == '0') {
                if (ca == '0') {
                    nza++;
                } else {
                    nza = 0;
                }

                ca = Character.toLowerCase(charAt(o1, ++ia));
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    nzb++;
                } else {
                    nzb = 0;
                }

                cb = Character.toLowerCase(charAt(o2, ++ib));
            }

            // Process for a chunk of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // Indexes are not advanced past the run, so on a tie the same digits are then
                // compared again one char at a time.
                if ((result = compareRight(o1.substring(ia), o2.substring(ib))) != 0) {
                    return result;
                }
            }

            if (ca == 0 && cb == 0) {
                // The strings compare the same. Return the one with the fewest
                // number of zeros.
                return nza - nzb;
            }

            // Anything else compares by lower-cased char value.
            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            ++ia;
            ++ib;
        }
    }

    static char charAt(String s, int i) {
        if (i >= s.length()) {
            return 0;
        } else {
            return s.charAt(i);
        }
    }

}
