// Plain stand-in for the maker's crash-trace reporter (no registry serves it): it reports nothing.
package com.toxsl.trace;

import android.content.Context;

public class b {

    public static void a(Context context) {
    }
}
