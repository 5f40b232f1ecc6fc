/*
 * Turns a scanned pass string into a CwtSecurityToken or an exception, in a fixed order: text
 * format, CBOR decoding, issuer trust, key lookup, signature, credential content, then validity
 * times. Each stage throws its own PassVerificationError subclass, so the first failing check
 * decides what the caller sees. Only a pass that gets through the credential check can end in a
 * CwtSecurityTokenValidationError. The issuer key table is static and filled once; the only
 * per-instance state is the trusted issuer list.
 */
package com.mellarel.nzcovidpass;

import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verifies an NZ COVID Pass as its technical specification v1 lays out: prefix and version,
 * base32, the COSE_Sign1 CWT, a trusted issuer, its key, the ES256 signature, the credential and
 * the validity times. It works offline: the public keys of the well-known issuers ship with the
 * app, since verify runs on the calling (UI) thread.
 */
public class PassVerifier {

    private static final String PREFIX = "NZCP:/";
    private static final String VERSION = "1";
    /**
     * The tag is optional on input; only a different outermost tag is rejected.
     */
    private static final int COSE_SIGN1_TAG = 18;
    private static final int COSE_ALGORITHM_ES256 = -7;
    private static final int HEADER_ALGORITHM = 1;
    private static final int HEADER_KEY_ID = 4;
    /**
     * Integer CWT claim keys for iss, exp and nbf; the vc claim is looked up by its text key.
     */
    private static final int CLAIM_ISSUER = 1;
    private static final int CLAIM_EXPIRY = 4;
    private static final int CLAIM_NOT_BEFORE = 5;
    private static final String W3C_CREDENTIALS_CONTEXT = "https://www.w3.org/2018/credentials/v1";
    private static final String CREDENTIAL_TYPE = "VerifiableCredential";
    private static final String CREDENTIAL_VERSION = "1.0.0";

    /** P-256 public keys (JWK x and y) of the well-known issuers, by verification method id. */
    private static final Map<String, String[]> ISSUER_KEYS = new HashMap<>();

    static {
        // Keys are issuer id, "#", key id, the same form as the keyReference verify builds from
        // the iss claim and kid header.
        ISSUER_KEYS.put(WellKnownIssuerNames.NZCP + "#z12Kf7UQ", new String[] {
                "DQCKJusqMsT0u7CjpmhjVGkHln3A3fS-ayeH4Nu52tc", "lxgWzsLtVI8fqZmTPPo9nZ-kzGs7w7XO8-rUU68OxmI" });
        ISSUER_KEYS.put(WellKnownIssuerNames.NZCP_TEST + "#key-1", new String[] {
                "zRR-XGsCp12Vvbgui4DD6O6cqmhfPuXMhi1OxPl8760", "Iv5SU6FuW-TRYh5_GOrJlcV_gpF_GpFQhCOD8LSk3T0" });
    }

    /**
     * An issuer listed here still needs an entry in ISSUER_KEYS, or verify throws UnknownKey.
     */
    private final List<String> _trustedIssuers;

    /**
     * @param trustedIssuers The did:web identifiers of the issuers whose passes are accepted.
     */
    public PassVerifier(List<String> trustedIssuers) {
        _trustedIssuers = trustedIssuers;
    }

    public CwtSecurityToken verify(String pass) throws PassVerificationError, CwtSecurityTokenValidationError {
        return verify(pass, new Date());
    }

    /**
     * @param now The time the pass's validity times are checked against.
     */
    public CwtSecurityToken verify(String pass, Date now) throws PassVerificationError, CwtSecurityTokenValidationError {
        if (!pass.startsWith(PREFIX)) {
            throw new PassVerificationError.InvalidPrefix();
        }
        // Limit -1 keeps trailing empty strings. "NZCP:/1/ABC" gives "NZCP:", "1", "ABC".
        // "NZCP:/1/" gives three parts with an empty payload, rejected below. Any extra "/" makes
        // four or more parts.
        String[] components = pass.split("/", -1);
        if (components.length != 3) {
            throw new PassVerificationError.InvalidPassComponents();
        }
        if (!VERSION.equals(components[1])) {
            throw new PassVerificationError.InvalidVersion(components[1]);
        }
        Base32 base32 = new Base32();
        if (components[2].isEmpty() || !base32.isInAlphabet(components[2])) {
            throw new PassVerificationError.InvalidPayload("Payload is not base32");
        }

        byte[] protectedHeaders;
        byte[] payload;
        byte[] signature;
        String keyId;
        String issuer;
        long expiry;
        long notBefore;
        CBORObject credential;
        // PassVerificationError is checked, not a RuntimeException, so the ones thrown here pass
        // the catch unchanged; only decoder and type-conversion failures are rewrapped.
        try {
            CBORObject sign1 = CBORObject.DecodeFromBytes(base32.decode(components[2]));
            // Must be a four-element array: protected headers, unprotected headers, payload,
            // signature.
            if ((sign1.isTagged() && !sign1.HasMostOuterTag(COSE_SIGN1_TAG))
                    || sign1.getType() != CBORType.Array || sign1.size() != 4) {
                throw new PassVerificationError.InvalidPayload("Payload is not a COSE_Sign1 structure");
            }
            // GetByteString throws when an element is not a byte string, which ends in
            // InvalidPayload. Element 1, the unprotected headers, is never read, so alg and kid
            // come only from the signed protected headers.
            protectedHeaders = sign1.get(0).GetByteString();
            payload = sign1.get(2).GetByteString();
            signature = sign1.get(3).GetByteString();

            CBORObject headers = CBORObject.DecodeFromBytes(protectedHeaders);
            CBORObject algorithm = headers.GetOrDefault(HEADER_ALGORITHM, null);
            if (algorithm == null || !algorithm.isNumber() || algorithm.AsInt32Value() != COSE_ALGORITHM_ES256) {
                throw new PassVerificationError.InvalidPayload("Pass is not signed with " + SecurityAlgorithms.ECDSA_SHA_256);
            }
            CBORObject kid = headers.GetOrDefault(HEADER_KEY_ID, null);
            if (kid == null) {
                throw new PassVerificationError.InvalidPayload("Pass has no key id");
            }
            // Text and byte-string kids give the same string for the key lookup; any other type
            // makes GetByteString throw.
            keyId = kid.getType() == CBORType.TextString ? kid.AsString() : new String(kid.GetByteString(), StandardCharsets.UTF_8);

            CBORObject claims = CBORObject.DecodeFromBytes(payload);
            CBORObject iss = claims.GetOrDefault(CLAIM_ISSUER, null);
            CBORObject exp = claims.GetOrDefault(CLAIM_EXPIRY, null);
            CBORObject nbf = claims.GetOrDefault(CLAIM_NOT_BEFORE, null);
            credential = claims.GetOrDefault("vc", null);
            if (iss == null || exp == null || nbf == null || credential == null) {
                throw new PassVerificationError.InvalidPayload("Pass lacks iss, exp, nbf or vc");
            }
            // AsString and AsInt64Value throw on values of another type, such as a text exp, and
            // the catch turns that into InvalidPayload.
            issuer = iss.AsString();
            expiry = exp.AsInt64Value();
            notBefore = nbf.AsInt64Value();
        } catch (RuntimeException e) {
            // Malformed CBOR, or a value of the wrong type
            throw new PassVerificationError.InvalidPayload("Payload is not a valid CWT: " + e.getMessage());
        }

        if (!_trustedIssuers.contains(issuer)) {
            throw new PassVerificationError.UntrustedIssuer(issuer);
        }
        // For example, the test issuer's iss with kid "key-1" gives WellKnownIssuerNames.NZCP_TEST
        // + "#key-1", the second table entry.
        String keyReference = issuer + "#" + keyId;
        String[] jwk = ISSUER_KEYS.get(keyReference);
        if (jwk == null) {
            throw new PassVerificationError.UnknownKey(keyReference);
        }

        // COSE Sig_structure: ["Signature1", protected, external_aad, payload]
        byte[] toBeSigned = CBORObject.NewArray()
                .Add("Signature1")
                .Add(protectedHeaders)
                .Add(new byte[0])
                .Add(payload)
                .EncodeToBytes();
        // The signed structure uses the protected header and payload bytes exactly as received, so
        // it reuses the raw byte strings rather than re-encoding the parsed maps.
        if (!verifyEs256(jwk, toBeSigned, signature)) {
            throw new PassVerificationError.InvalidSignature();
        }

        PublicCovidPass publicCovidPass = readCredential(credential);

        // Integer division gives seconds, the claims' unit: 1699999999500 ms becomes 1699999999.
        long nowSeconds = now.getTime() / 1000;
        if (nowSeconds < notBefore) {
            throw new CwtSecurityTokenValidationError.NotYetValid();
        }
        // nbf is inclusive and exp exclusive. With exp 1700000000, a check at exactly second
        // 1700000000 is already Expired.
        if (nowSeconds >= expiry) {
            throw new CwtSecurityTokenValidationError.Expired();
        }

        return new CwtSecurityToken(new CwtSecurityToken.Payload(new Date(expiry * 1000),
                new CwtSecurityToken.VerifiableCredential(publicCovidPass)));
    }

    private static PublicCovidPass readCredential(CBORObject credential) throws PassVerificationError {
        try {
            JSONObject vc = new JSONObject(credential.ToJSONString());
            JSONArray context = vc.getJSONArray("@context");
            JSONArray type = vc.getJSONArray("type");
            JSONObject subject = vc.getJSONObject("credentialSubject");
            PublicCovidPass pass = new PublicCovidPass(
                    Util.optStringNullable(subject, "givenName"),
                    Util.optStringNullable(subject, "familyName"),
                    Util.optStringNullable(subject, "dob"));
            // @context must start with the W3C credentials context and also list the pass's own
            // context somewhere. type must list both VerifiableCredential and the pass type.
            // givenName and dob are required; familyName may be absent.
            if (!W3C_CREDENTIALS_CONTEXT.equals(context.optString(0)) || !contains(context, pass.getContext())
                    || !contains(type, CREDENTIAL_TYPE) || !contains(type, pass.getType())
                    || !CREDENTIAL_VERSION.equals(Util.optStringNullable(vc, "version"))
                    || pass.getGivenName() == null || pass.getDateOfBirth() == null) {
                throw new PassVerificationError.InvalidCredential("Credential is not a " + pass.getType() + " " + CREDENTIAL_VERSION);
            }
            return pass;
        } catch (JSONException | RuntimeException e) {
            throw new PassVerificationError.InvalidCredential("Credential is not valid: " + e.getMessage());
        }
    }

    /**
     * optString converts non-string elements to their string form, so such elements compare by
     * that text.
     */
    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param jwk The x and y of a P-256 public key, base64url.
     * @param signature r and s, 32 bytes each, as COSE carries them.
     */
    private static boolean verifyEs256(String[] jwk, byte[] toBeSigned, byte[] signature) {
        // ES256 signatures in COSE are r then s, 32 bytes each; any other length is reported as an
        // invalid signature.
        if (signature.length != 64) {
            return false;
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
            // x and y become positive big-endian integers; commons-codec's decodeBase64 also reads
            // the base64url alphabet that JWK values use.
            ECPoint point = new ECPoint(new BigInteger(1, Base64.decodeBase64(jwk[0])), new BigInteger(1, Base64.decodeBase64(jwk[1])));
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, curve));

            // java.security takes ECDSA signatures DER encoded
            byte[] derSignature = new DERSequence(new ASN1Encodable[] {
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)))
            }).getEncoded();

            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(toBeSigned);
            return verifier.verify(derSignature);
        } catch (GeneralSecurityException | IOException e) {
            // Any failure building the key or verifying returns false, so verify reports
            // InvalidSignature rather than a crypto exception.
            return false;
        }
    }
}
