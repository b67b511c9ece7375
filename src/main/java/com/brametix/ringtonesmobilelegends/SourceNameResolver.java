/*
 * Hands out the app label's string resource id and resolves such an id to text. labelRes is 0 when
 * the manifest label is a literal string rather than a resource.
 */
package com.brametix.ringtonesmobilelegends;

import android.content.Context;

/** The name the screens give as the source when a share has no track to describe: the app's label. */
public final class SourceNameResolver {
    private SourceNameResolver() {
    }

    /** String resource id of the source name. */
    public static int resolveNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The source name for an id from resolveNameRes. */
    public static String resolveName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
