/*
 * Exceptions for a pass whose signature and content verified but whose nbf or exp claim excludes
 * the checked time. Package-private constructors keep them raised only within this package.
 */
package com.mellarel.nzcovidpass;

/**
 * A correctly signed pass used outside its validity times.
 */
public abstract class CwtSecurityTokenValidationError extends Exception {

    CwtSecurityTokenValidationError(String message) {
        super(message);
    }

    public static final class Expired extends CwtSecurityTokenValidationError {
        Expired() { super("Pass has expired"); }
    }

    public static final class NotYetValid extends CwtSecurityTokenValidationError {
        NotYetValid() { super("Pass is not active yet"); }
    }
}
