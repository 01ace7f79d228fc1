package com.brarovex.scaryvoice.horrorsounds;

/**
 * The app's registry singleton, created when {@link Holder} is first read.
 */
public class AppRegistry {
    static class Holder {
        static final AppRegistry INSTANCE = new AppRegistry();
    }
}
