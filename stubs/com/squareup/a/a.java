package com.squareup.a;

/**
 * Stand-in for a library singleton served under the shrunk name com.squareup.a.a, which the
 * application reads once at start (its static field a). It does nothing.
 */
public final class a {
    public static final a a = new a();

    private a() {
    }
}
