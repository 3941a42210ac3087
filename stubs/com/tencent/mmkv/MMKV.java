// Stand-in for Tencent's MMKV (its native library loads only on Android): values in SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {
    private static Context app;
    private final SharedPreferences prefs = app.getSharedPreferences("mmkv", Context.MODE_PRIVATE);

    public static void initialize(Context context) {
        app = context.getApplicationContext();
    }

    public static MMKV defaultMMKV() {
        return new MMKV();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean encode(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }
}
