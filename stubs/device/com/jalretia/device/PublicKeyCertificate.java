// Stands in for the device's AndroidKeyStore, which Robolectric lacks: the certificate the store
// returns for a key pair, holding only its public key (no real X.509).
package com.jalretia.device;

import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

public class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    public PublicKeyCertificate(PublicKey publicKey) {
        super("X.509");
        this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    // The public key's own X.509 encoding.
    @Override
    public byte[] getEncoded() {
        return publicKey.getEncoded();
    }

    // Self-issued: only its own key verifies it.
    @Override
    public void verify(PublicKey key) throws SignatureException {
        if (!publicKey.equals(key)) {
            throw new SignatureException("not issued by this key");
        }
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws SignatureException {
        verify(key);
    }

    @Override
    public String toString() {
        return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
    }
}
