package com.jalretia.GPay;

import android.content.Intent;
import android.os.Bundle;

/**
 * A wallet provider's card tokenizer. MainActivity exposes it to the page as `wallet`.
 */
public interface CardTokenizer {

    // Takes the wallet options, e.g. WALLET_PROVIDER_CLIENT_ID; options may be null.
    void init(Bundle options);

    // Results of the wallet's screens (request codes 200 and 201).
    void onActivityResultHandler(int requestCode, int resultCode, Intent data);
}
