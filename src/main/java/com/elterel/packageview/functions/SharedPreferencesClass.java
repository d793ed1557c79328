/*
 * Opens the private preferences file named mpackageview once per instance and hands out that
 * SharedPreferences object, along with one preference key name.
 */
package com.elterel.packageview.functions;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesClass {
    public final String C_UPLOAD_TO_IGNORE = "c_upload_to_ignore";
    private SharedPreferences sp;
    private Context context;

    public SharedPreferencesClass(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("mpackageview", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSp() {
        return sp;
    }
}
