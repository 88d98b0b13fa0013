/*
 * Keeps the automatic-login flag in the default shared preferences. The constructor reads it,
 * defaulting to true when it was never saved. The setter changes only the in-memory copy, and
 * savePreferences writes it back with commit, which blocks until stored.
 */
package com.syrevan.LifeStyle.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {


    SharedPreferences settings;
    Boolean boolAutomaticLogin;

    public static final String PREF_AUTOMATIC_LOGIN = "automatic_login";

    int currentPlan;

    public Boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    public void setBoolAutomaticLogin(Boolean automaticLogin) {
        boolAutomaticLogin = automaticLogin;
    }

    public PreferencesHelper(Context applicationContext) {
        settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN, true);
    }

    public void savePreferences() {
        SharedPreferences.Editor editor = settings.edit();
        // boolAutomaticLogin is unboxed here, so it must not be null when saving.
        editor.putBoolean(PREF_AUTOMATIC_LOGIN, boolAutomaticLogin);
        editor.commit();
    }

}
