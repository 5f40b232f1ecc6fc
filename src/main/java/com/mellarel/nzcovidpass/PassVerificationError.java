package com.mellarel.nzcovidpass;

/**
 * Why a scanned code is not a valid NZ COVID Pass. A pass that is valid but outside its validity
 * times throws a {@link CwtSecurityTokenValidationError} instead.
 */
public abstract class PassVerificationError extends Exception {

    PassVerificationError(String message) {
        super(message);
    }

    /** The text does not start with "NZCP:/". */
    public static final class InvalidPrefix extends PassVerificationError {
        InvalidPrefix() { super("Pass does not start with NZCP:/"); }
    }

    /** The text is not prefix, version and payload separated by "/". */
    public static final class InvalidPassComponents extends PassVerificationError {
        InvalidPassComponents() { super("Pass does not have three components"); }
    }

    public static final class InvalidVersion extends PassVerificationError {
        InvalidVersion(String version) { super("Unsupported pass version " + version); }
    }

    /** The payload is not base32 of a COSE_Sign1 CWT with the claims the pass needs. */
    public static final class InvalidPayload extends PassVerificationError {
        InvalidPayload(String reason) { super(reason); }
    }

    public static final class UntrustedIssuer extends PassVerificationError {
        UntrustedIssuer(String issuer) { super("Issuer " + issuer + " is not trusted"); }
    }

    /** No public key of the issuer has the pass's key id. */
    public static final class UnknownKey extends PassVerificationError {
        UnknownKey(String keyReference) { super("No public key for " + keyReference); }
    }

    public static final class InvalidSignature extends PassVerificationError {
        InvalidSignature() { super("Pass signature is not valid"); }
    }

    /** The verifiable credential is not a PublicCovidPass v1.0.0. */
    public static final class InvalidCredential extends PassVerificationError {
        InvalidCredential(String reason) { super(reason); }
    }
}
