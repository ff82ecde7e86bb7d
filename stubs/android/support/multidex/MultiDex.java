/* Stand-in for the support MultiDex library: from API 21 the platform loads every dex file itself. */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
