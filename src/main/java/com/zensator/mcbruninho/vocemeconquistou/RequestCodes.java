package com.zensator.mcbruninho.vocemeconquistou;

/** Hands out request codes, so that each PendingIntent keeps its own extras. */
public final class RequestCodes {
    private static int last;

    private RequestCodes() {
    }

    public static synchronized int next() {
        // Codes start at 1, and synchronized means two threads never get the same code.
        return ++last;
    }
}
