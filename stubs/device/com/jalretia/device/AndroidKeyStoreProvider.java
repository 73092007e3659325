// Stands in for the device's AndroidKeyStore, which Robolectric lacks ("AndroidKeyStore not
// found"). Installed only by tests and the start command; the app's main code never installs it.
package com.jalretia.device;

import java.security.Provider;
import java.security.Security;

/**
 * A java.security Provider named "AndroidKeyStore" with a KeyStore ("AndroidKeyStore") that keeps
 * entries in memory per alias and an RSA KeyPairGenerator ("RSA") that takes KeyGenParameterSpec.
 * Keys are made by the JDK, so Signature("SHA256withRSA") from the JDK signs with them.
 */
public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi.class.getName());
        put("KeyPairGenerator.RSA", AndroidKeyStoreKeyPairGenerator.class.getName());
    }

    /**
     * Puts the stand-in first in the provider list. A provider of that name left by another
     * class loader (e.g. an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreProvider) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    /**
     * Forgets every key pair in the store.
     */
    public static void reset() {
        AndroidKeyStoreSpi.clear();
    }
}
