/*
 * Stand-in for the device's product-name formatter (com.amazon.android.util), which no registry
 * serves: it puts the device's model name into a string resource.
 */
package com.amazon.android.util;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

public class ProductNameFormat {
    public enum Type { FULL }

    public static String format(Resources resources, int stringId, Type type) {
        String text = resources.getString(stringId, Build.MODEL);
        Log.i("ProductNameFormat", type + ": " + text);
        return text;
    }
}
