// Stands in for the device's AndroidKeyStore, which Robolectric lacks: the KeyStore part,
// holding each alias's private key and a certificate for its public key in memory.
package com.jalretia.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class AndroidKeyStoreSpi extends KeyStoreSpi {

    private static class Entry {
        final PrivateKey privateKey;   // null for a certificate-only entry
        final Certificate certificate;
        final Date created = new Date();

        Entry(PrivateKey privateKey, Certificate certificate) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }

    // Shared by every KeyStore instance, like the device's store.
    private static final Map<String, Entry> entries = new LinkedHashMap<>();

    public AndroidKeyStoreSpi() {
    }

    static synchronized void put(String alias, PrivateKey privateKey, Certificate certificate) {
        entries.put(alias, new Entry(privateKey, certificate));
    }

    static synchronized void clear() {
        entries.clear();
    }

    private static synchronized Entry get(String alias) {
        return entries.get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Entry entry = get(alias);
        return entry == null ? null : entry.privateKey;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Entry entry = get(alias);
        return entry == null || entry.privateKey == null ? null : new Certificate[]{entry.certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Entry entry = get(alias);
        return entry == null ? null : entry.certificate;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry entry = get(alias);
        return entry == null ? null : entry.created;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
            throw new KeyStoreException("only a private key with its certificate can be stored");
        }
        put(alias, (PrivateKey) key, chain[0]);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("encoded keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        put(alias, null, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        synchronized (AndroidKeyStoreSpi.class) {
            entries.remove(alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (AndroidKeyStoreSpi.class) {
            return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return get(alias) != null;
    }

    @Override
    public int engineSize() {
        synchronized (AndroidKeyStoreSpi.class) {
            return entries.size();
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        Entry entry = get(alias);
        return entry != null && entry.privateKey != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Entry entry = get(alias);
        return entry != null && entry.privateKey == null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        synchronized (AndroidKeyStoreSpi.class) {
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                if (e.getValue().certificate.equals(cert)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    // The store lives in memory only, as the device's is loaded with load(null).
    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("the AndroidKeyStore stand-in is not stored");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
