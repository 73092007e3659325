/*
 * Maps a provider name to a tokenizer. The one supported name yields a new tokenizer holding the
 * client id. Any other name, null included, is logged and gives null, so callers must check the
 * result.
 */
package com.jalretia.GPay;

import com.jalretia.Log;

/**
 * Makes the card tokenizer of a wallet provider.
 */
public class CardTokenizerFactory {

    private static final String LOG_TAG = "CardTokenizerFactory";

    // Returns null for a provider without a tokenizer.
    public static CardTokenizer createInstance(String provider, String clientId) {
        if ("PSCU".equals(provider)) {
            return new PscuCardTokenizer(clientId);
        }
        Log.error(LOG_TAG, "Unsupported wallet provider: " + provider);
        return null;
    }
}
