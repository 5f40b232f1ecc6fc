/*
 * Carries the result of a successful verification. The token holds a Payload, the Payload holds
 * the expiry and a VerifiableCredential, and that wraps the PublicCovidPass subject. All fields
 * are final and set only through package-private constructors.
 */
package com.mellarel.nzcovidpass;

import java.util.Date;

/**
 * A verified pass: the CWT claims the app reads.
 */
public class CwtSecurityToken {

    private final Payload _payload;

    CwtSecurityToken(Payload payload) {
        _payload = payload;
    }

    public Payload getPayload() {
        return _payload;
    }

    public static class Payload {
        private final Date _expiry;
        private final VerifiableCredential _credential;

        Payload(Date expiry, VerifiableCredential credential) {
            _expiry = expiry;
            _credential = credential;
        }

        /** The "exp" claim. */
        public Date getExpiry() {
            // Whole seconds, since verify builds it from the exp claim times 1000.
            return _expiry;
        }

        /** The "vc" claim. */
        public VerifiableCredential getCredential() {
            return _credential;
        }
    }

    public static class VerifiableCredential {
        private final PublicCovidPass _credentialSubject;

        VerifiableCredential(PublicCovidPass credentialSubject) {
            _credentialSubject = credentialSubject;
        }

        public PublicCovidPass getCredentialSubject() {
            return _credentialSubject;
        }
    }
}
