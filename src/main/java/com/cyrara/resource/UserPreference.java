/*
 * Static access to the signed-in flag, session id and user profile kept in
 * Const.sharedPreferences, which must be initialised before any method here runs. Readers fall
 * back to empty strings, 0, false or null when a key is absent. recordUser clears the profile via
 * signedOut and then writes it, so it leaves the signed-in flag false; signedIn has to be called
 * afterwards for isSignedIn to return true.
 */
package com.cyrara.resource;

import com.cyrara.resource.utils.Const;

public class UserPreference {
    private final static String KEY_SIGNED_IN = "signedIn";
    private final static String SESSION_ID = "session_id";

    public static boolean isSignedIn() {
        return Const.sharedPreferences.getBoolean(KEY_SIGNED_IN, false);
    }

    public static void signedIn() {
        Const.sharedPreferences.edit().putBoolean(KEY_SIGNED_IN, true).apply();
    }

    /**
     * Each removal is applied as its own edit; the session id under SESSION_ID is not removed, so
     * getCookie still returns it after signing out.
     */
    public static void signedOut() {
        Const.sharedPreferences.edit().putBoolean(KEY_SIGNED_IN, false).apply();
        Const.sharedPreferences.edit().remove(Const.USER_FIRST_NAME).apply();
        Const.sharedPreferences.edit().remove(Const.USER_LAST_NAME).apply();
        Const.sharedPreferences.edit().remove(Const.USER_EMAIL).apply();
        Const.sharedPreferences.edit().remove(Const.USER_AGE_START).apply();
        Const.sharedPreferences.edit().remove(Const.USER_AGE_END).apply();
        Const.sharedPreferences.edit().remove(Const.USER_PHONE_NUMBER).apply();
        Const.sharedPreferences.edit().remove(Const.USER_OPTIN).apply();
        Const.sharedPreferences.edit().remove(Const.USER_COUNTRY).apply();
        Const.sharedPreferences.edit().remove(Const.USER_POSTALCODE).apply();
        Const.sharedPreferences.edit().remove(Const.USER_LANGUAGE).apply();
        Const.sharedPreferences.edit().remove(Const.USER_GENDER).apply();
    }

    /**
     * Joins first and last name with one space, so with first name "A" and no last name the result
     * is "A ", and with neither stored it is a single space.
     */
    public static String getName() {
        return String.format("%s %s",
                Const.sharedPreferences.getString(Const.USER_FIRST_NAME, ""),
                Const.sharedPreferences.getString(Const.USER_LAST_NAME, "")
        );
    }

    public static String getFirstName() {
        return Const.sharedPreferences.getString(Const.USER_FIRST_NAME, "");
    }

    public static String getLastName() {
        return Const.sharedPreferences.getString(Const.USER_LAST_NAME, "");
    }

    public static String getPhone() {
        return Const.sharedPreferences.getString(Const.USER_PHONE_NUMBER, "");
    }

    public static String getGender() {
        return Const.sharedPreferences.getString(Const.USER_GENDER, "");
    }

    /**
     * Both age bounds read 0 when nothing has been recorded.
     */
    public static int getAgeMin() {
        return Const.sharedPreferences.getInt(Const.USER_AGE_START, 0);
    }

    public static int getAgeMax() {
        return Const.sharedPreferences.getInt(Const.USER_AGE_END, 0);
    }

    public static boolean getOptin() {
        return Const.sharedPreferences.getBoolean(Const.USER_OPTIN, false);
    }

    /**
     * Returns null, not an empty string, when no session id has been stored.
     */
    public static String getCookie() {
        return Const.sharedPreferences.getString(SESSION_ID, null);
    }

    public static void setCookie(String value) {
        Const.sharedPreferences.edit().putString(SESSION_ID, value).apply();
    }

    public static String getEmail() {
        return Const.sharedPreferences.getString(Const.USER_EMAIL, "");
    }
    public static void setEmail(String email) {
        Const.sharedPreferences.edit().putString(Const.USER_EMAIL, email).apply();
    }

    public static void recordUser(String firstName, String lastName, String email, String gender, int age_start, int age_end, String phoneNumber, boolean optin) {
        // clear any previously stored user first
        signedOut();
        // Fields not passed in, such as country, postal code and language, stay removed after the
        // call since signedOut clears them first.
        Const.sharedPreferences.edit().putString(Const.USER_EMAIL, email).apply();
        Const.sharedPreferences.edit().putString(Const.USER_FIRST_NAME, firstName).apply();
        Const.sharedPreferences.edit().putString(Const.USER_LAST_NAME, lastName).apply();
        Const.sharedPreferences.edit().putString(Const.USER_GENDER, gender).apply();
        Const.sharedPreferences.edit().putInt(Const.USER_AGE_START, age_start).apply();
        Const.sharedPreferences.edit().putInt(Const.USER_AGE_END, age_end).apply();
        Const.sharedPreferences.edit().putString(Const.USER_PHONE_NUMBER, phoneNumber).apply();
        Const.sharedPreferences.edit().putBoolean(Const.USER_OPTIN, optin).apply();
    }
}
