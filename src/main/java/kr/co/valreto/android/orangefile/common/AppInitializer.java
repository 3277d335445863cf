/*
 * Keeps the app-wide "orangefile" SharedPreferences in a static field so any class can read and
 * write string settings. init or getInstance must run before getString or putString, which fail
 * while the field is still null; putString commits before returning.
 */
package kr.co.valreto.android.orangefile.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 오렌지파일 전반적으로 관리할 쉐어드 prefs
 */
public class AppInitializer {

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("orangefile", Context.MODE_PRIVATE);
    }

    public static AppInitializer getInstance(Activity activity) {
        init(activity);
        return new AppInitializer();
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
