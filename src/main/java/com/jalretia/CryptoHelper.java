/*
 * Two entry points work on RSA pairs in the AndroidKeyStore. getPublicKey reads an existing pair
 * by alias, and generateKeyPair makes a new one. Both turn the public key into text through toPem,
 * and both return null after logging any failure.
 */
package com.jalretia;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Makes and reads the device's RSA key pairs in the AndroidKeyStore. The private key never
 * leaves the key store; callers get the public key as PEM.
 */
public class CryptoHelper {
    private final String logTag = "CryptoHelper";

    public CryptoHelper() {

    }

    /**
     * The PEM of the public key stored under alias, or null when there is none.
     */
    public String getPublicKey(String alias) {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before use; it takes no stream or password, hence
            // null.
            keystore.load(null);

            // The key store keeps a certificate with each generated pair, and the public key is
            // read from that certificate.
            Certificate cert = keystore.getCertificate(alias);
            if (cert == null) {
                Log.debug(logTag, "no key under " + alias);
                return null;
            }
            return toPem(cert.getPublicKey());
        } catch (Exception ex) {
            Log.exception(logTag, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Makes an RSA 2048 pair under alias for SHA256withRSA signing and returns the PEM of its
     * public key (null on failure).
     */
    public String generateKeyPair(String alias, Boolean pushAuthEnrolled) {
        Log.debug(logTag, "generateKeyPair(" + alias + ") pushAuthEnrolled: " + pushAuthEnrolled);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // The key may only sign and verify with SHA-256 and PKCS#1 v1.5 padding; the key store
            // refuses other digests or paddings.
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setKeySize(2048)
                    .build());
            KeyPair keyPair = generator.generateKeyPair();
            return toPem(keyPair.getPublic());
        } catch (Exception ex) {
            Log.exception(logTag, ex.getMessage(), ex);
            return null;
        }
    }

    // X.509 (SubjectPublicKeyInfo) encoding in base64, 64 characters a line.
    private String toPem(PublicKey key) {
        String base64 = Utils.encode(key.getEncoded());
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        // For example, a 2048-bit key encodes to 294 bytes, which is 392 base64 characters: six
        // full 64-character lines and one of 8.
        for (int i = 0; i < base64.length(); i += 64) {
            // A newline goes only between chunks, so there is no blank line before the END marker,
            // which supplies its own newline.
            if (i > 0) {
                pem.append('\n');
            }
            pem.append(base64, i, Math.min(i + 64, base64.length()));
        }
        pem.append("\n-----END PUBLIC KEY-----");
        return pem.toString();
    }
}
