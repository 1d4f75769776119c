package com.cyrara.resource;

import com.cyrara.resource.utils.Const;

/**
 * Static accessors over Const.sharedPreferences for the sign-in flag, session id and profile
 * fields. Const.sharedPreferences must be set before any call.
 */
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
     * Clears the sign-in flag and every profile key, but keeps the session id. Each apply updates
     * memory at once and writes to disk in the background.
     */
    public static void signedOut() {
        Const.sharedPreferences.edit().putBoolean(KEY_SIGNED_IN, false).apply();
        Const.sharedPreferences.edit().remove("user_first_name").apply();
        Const.sharedPreferences.edit().remove("user_last_name").apply();
        Const.sharedPreferences.edit().remove("user_email").apply();
        Const.sharedPreferences.edit().remove("user_age_start").apply();
        Const.sharedPreferences.edit().remove("user_age_end").apply();
        Const.sharedPreferences.edit().remove("user_phone_number").apply();
        Const.sharedPreferences.edit().remove("user_optin").apply();
        Const.sharedPreferences.edit().remove("user_country").apply();
        Const.sharedPreferences.edit().remove("user_postalcode").apply();
        Const.sharedPreferences.edit().remove("user_language").apply();
        Const.sharedPreferences.edit().remove("user_gender").apply();
    }

    /**
     * Missing names read as empty. An empty profile gives a single space, and a first name alone
     * leaves a trailing space.
     */
    public static String getName() {
        return String.format("%s %s",
                Const.sharedPreferences.getString("user_first_name", ""),
                Const.sharedPreferences.getString("user_last_name", "")
        );
    }

    public static String getFirstName() {
        return Const.sharedPreferences.getString("user_first_name", "");
    }

    public static String getLastName() {
        return Const.sharedPreferences.getString("user_last_name", "");
    }

    public static String getPhone() {
        return Const.sharedPreferences.getString("user_phone_number", "");
    }

    public static String getGender() {
        return Const.sharedPreferences.getString("user_gender", "");
    }

    /**
     * 0 when no age range is stored. getAgeMax behaves the same.
     */
    public static int getAgeMin() {
        return Const.sharedPreferences.getInt("user_age_start", 0);
    }

    public static int getAgeMax() {
        return Const.sharedPreferences.getInt("user_age_end", 0);
    }

    public static boolean getOptin() {
        return Const.sharedPreferences.getBoolean("user_optin", false);
    }

    /**
     * Returns null, not an empty string, when no session is stored.
     */
    public static String getCookie() {
        return Const.sharedPreferences.getString(SESSION_ID, null);
    }

    public static void setCookie(String value) {
        Const.sharedPreferences.edit().putString(SESSION_ID, value).apply();
    }

    public static String getEmail() {
        return Const.sharedPreferences.getString("user_email", "");
    }
    public static void setEmail(String email) {
        Const.sharedPreferences.edit().putString("user_email", email).apply();
    }

    /**
     * signedOut also clears the signed-in flag, and nothing here sets it again, so callers must
     * call signedIn separately. Country, postal code and language stay removed because they are
     * not written here.
     */
    public static void recordUser(String firstName, String lastName, String email, String gender, int age_start, int age_end, String phoneNumber, boolean optin) {
        // clear any previously stored user first
        signedOut();
        Const.sharedPreferences.edit().putString("user_email", email).apply();
        Const.sharedPreferences.edit().putString("user_first_name", firstName).apply();
        Const.sharedPreferences.edit().putString("user_last_name", lastName).apply();
        Const.sharedPreferences.edit().putString("user_gender", gender).apply();
        Const.sharedPreferences.edit().putInt("user_age_start", age_start).apply();
        Const.sharedPreferences.edit().putInt("user_age_end", age_end).apply();
        Const.sharedPreferences.edit().putString("user_phone_number", phoneNumber).apply();
        Const.sharedPreferences.edit().putBoolean("user_optin", optin).apply();
    }
}
