package com.velsadex.android.media.util;

import android.content.Context;

/**
 * Looks up the app's own resources by name, for views that are not handed the generated R class.
 */
public class ResourcesUtil {

    /** The id of the resource of that name and type ("layout", "id", "drawable"), 0 if none. */
    public static int getResourceId(String name, String type, Context context) {
        // Looks only in this app's own package. getIdentifier answers 0 when nothing matches.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

}
