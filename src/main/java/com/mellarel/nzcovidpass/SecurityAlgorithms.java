/*
 * String names for one signature algorithm and two hash algorithms.
 */
package com.mellarel.nzcovidpass;

class SecurityAlgorithms {
    public final static String ECDSA_SHA_256 = "ES256";
    public final static String SHA_256 = "SHA256";
    public final static String SHA_512 = "SHA512";
}
