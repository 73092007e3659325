/*
 * A lazily created singleton whose public completed flag starts false until the tokenizer's init
 * sets it. getInstance is synchronized, so concurrent first calls still share one instance.
 */
package com.jalretia.GPay;

/**
 * Remembers, for the whole process, that the wallet was configured, so it is set up only once.
 */
public class VisaSdkConfigComplete {

    private static VisaSdkConfigComplete instance;

    public boolean completed = false;

    private VisaSdkConfigComplete() {

    }

    public static synchronized VisaSdkConfigComplete getInstance() {
        if (instance == null) {
            instance = new VisaSdkConfigComplete();
        }
        return instance;
    }
}
