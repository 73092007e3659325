// Stands in for the device's AndroidKeyStore, which Robolectric lacks: its RSA KeyPairGenerator,
// which makes the pair with the JDK and keeps it in the stand-in's store under the spec's alias.
package com.jalretia.device;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class AndroidKeyStoreKeyPairGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    public AndroidKeyStoreKeyPairGenerator() {
    }

    // Like the device's, the generator needs a KeyGenParameterSpec naming the alias.
    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new InvalidParameterException("use a KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec == null) {
            throw new IllegalStateException("not initialized");
        }
        try {
            // The JDK's own generator, named so this provider is not asked again.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
            KeyPair keyPair = generator.generateKeyPair();

            AndroidKeyStoreSpi.put(spec.getKeystoreAlias(), keyPair.getPrivate(),
                    new PublicKeyCertificate(keyPair.getPublic()));
            return keyPair;
        } catch (java.security.GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
