package com.squareup.a;

/**
 * Stand-in for the obfuscated component class that the application keeps a reference to
 * (no registry serves that build). It holds one instance and does nothing else.
 */
public final class a {
    /** The one instance. */
    public static final a a = new a();

    private a() {
    }
}
