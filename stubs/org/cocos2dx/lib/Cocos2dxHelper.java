// Stand-in for the C++ game engine's Java helper: only the stored values that the native side
// writes and CharlieActivity reads, kept in the app's SharedPreferences.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    public static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static SharedPreferences preferences;

    public static void init(Activity activity) {
        preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
