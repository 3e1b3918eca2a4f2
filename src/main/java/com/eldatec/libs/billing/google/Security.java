package com.eldatec.libs.billing.google;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA signature checks of signed billing data.
 */
public class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Signed data must be signed with this algorithm, or every check returns false.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Reads a base64-encoded X.509 public key; a malformed key throws IllegalArgumentException.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Malformed base64 throws IllegalArgumentException from here, outside the catch.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True only when the base64 signature is the key's signature of data.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The signature covers these exact UTF-8 bytes; any change to the string fails the
            // check.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
