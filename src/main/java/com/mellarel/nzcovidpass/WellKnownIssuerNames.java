/*
 * Issuer identifier constants for the production pass issuer and the test pass issuer.
 */
package com.mellarel.nzcovidpass;

public class WellKnownIssuerNames {

    public final static String NZCP = "did:web:nzcp.identity.health.nz";
    public final static String NZCP_TEST = "did:web:nzcp.covid19.health.nz";

}
