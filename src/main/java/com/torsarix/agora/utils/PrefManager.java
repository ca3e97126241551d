/*
 * Returns one private SharedPreferences store under a fixed name, shared by every caller.
 */
package com.torsarix.agora.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("io.agora.android.openlive", Context.MODE_PRIVATE);
    }
}
