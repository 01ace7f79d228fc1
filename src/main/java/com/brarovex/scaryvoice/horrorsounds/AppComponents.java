package com.brarovex.scaryvoice.horrorsounds;

/**
 * The app's component singleton, created when {@link Holder} is first read.
 */
public class AppComponents {
    static class Holder {
        static final AppComponents INSTANCE = new AppComponents();
    }
}
