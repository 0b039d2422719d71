/*
 * Wraps one private SharedPreferences file, named by KEY_PREF_FILE_NAME, behind typed getters and
 * setters for session data, permission-denial state and device identifiers. The handle mPrefs is
 * opened in the constructor and dropped by cleanPrefs. Every get and set method reopens it when it
 * finds it null; getDefaultPreferences is the one exception. Writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background.
 */
package it.mivonix.immobiliarevr.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import static it.mivonix.immobiliarevr.utils.Constants.KEY_PREF_FILE_NAME;
import static it.mivonix.immobiliarevr.utils.Constants.PREFS_DEVICE_TOKEN;
import static it.mivonix.immobiliarevr.utils.Constants.PREFS_DEVICE_UNIQUE_ID;
import static it.mivonix.immobiliarevr.utils.Constants.PREFS_EXPIRATION_DATE;
import static it.mivonix.immobiliarevr.utils.Constants.PREFS_LAST_REFRESH;
import static it.mivonix.immobiliarevr.utils.Constants.PREFS_SESSION_TOKEN;
import static it.mivonix.immobiliarevr.utils.Constants.PREFS_USER_TOKEN;
import static it.mivonix.immobiliarevr.utils.Constants.PREFS_WELCOME_SHOWED;

public class BaseSharedPreferences
{
    /**
     * These permission keys live only in this class, unlike the session keys imported from
     * Constants. Camera and storage each keep a permanent-denied flag and a denial counter.
     */
    private static final String KEY_CAMERA_PERMANENT_DENIED = "key_camera_permanent_denied";
    private static final String KEY_CAMERA_DENIED_COUNTER = "key_camera_denied_counter";
    private static final String KEY_STORAGE_PERMANENT_DENIED = "key_storage_permanent_denied";
    private static final String KEY_STORAGE_DENIED_COUNTER = "key_storage_denied_counter";

    private Context context;
    /**
     * Null until initPrefs succeeds, and null again after cleanPrefs.
     */
    private SharedPreferences mPrefs;

    public BaseSharedPreferences(Context context)
    {
        this.context = context;
        initPrefs();
    }

    /**
     * With a null context, mPrefs stays null and the next accessor throws NullPointerException
     * when it uses it, so a real Context is a precondition.
     */
    private void initPrefs()
    {
        if (context != null) {
            mPrefs = context.getSharedPreferences(KEY_PREF_FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Clears every key in the file, including the cached device id, so the next getDeviceUniqueId
     * reads ANDROID_ID again. The file is opened straight from context instead of through mPrefs,
     * so a second call after an earlier clean still works.
     */
    public void cleanPrefs()
    {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        // Setting mPrefs to null makes the next accessor reopen the file through initPrefs.
        mPrefs = null;
    }

    /**
     * Returns mPrefs as it is, without reopening it, so the result is null after cleanPrefs until
     * some other accessor runs.
     */
    public SharedPreferences getDefaultPreferences()
    {
        return mPrefs;
    }


    /**
     * An absent key gives null here, unlike getSessionToken and getUserToken, which default to an
     * empty string.
     */
    public String getStringPreference(String key) {
        if (mPrefs == null) initPrefs();
        return mPrefs.getString(key, null);
    }

    public void setStringPreference(String key, final String value) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * Defaults to 0, so a missing key and a stored 0 look the same.
     */
    public int getIntegerPreference(String key) {
        if (mPrefs == null) initPrefs();
        return mPrefs.getInt(key, 0);
    }

    public void setIntegerPreference(String key, int value) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putInt(key, value).apply();
    }

    public void removePreference(String key) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().remove(key).apply();
    }

    public String getSessionToken() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getString(PREFS_SESSION_TOKEN, "");
    }

    public void setSessionToken(final String sessionToken) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putString(PREFS_SESSION_TOKEN, sessionToken).apply();
    }

    /**
     * Makes two separate apply calls: the token is written first, then the expiration string
     * through setExpirationDate.
     */
    public void setSessionToken(final String sessionToken, final String expirationDate) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putString(PREFS_SESSION_TOKEN, sessionToken).apply();
        setExpirationDate(expirationDate);
    }

    public boolean isCameraPermanentDenied() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getBoolean(KEY_CAMERA_PERMANENT_DENIED, false);
    }

    public void setCameraPermanentDenied(final boolean denied) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putBoolean(KEY_CAMERA_PERMANENT_DENIED, denied).apply();
    }

    /**
     * Returns 0 when the counter was never set. This class only stores the value, so incrementing
     * it and deciding when to set the permanent flag is left to the caller.
     */
    public int getCameraDeniedCounter() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getInt(KEY_CAMERA_DENIED_COUNTER, 0);
    }

    public void setCameraDeniedCounter(final int counter) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putInt(KEY_CAMERA_DENIED_COUNTER, counter).apply();
    }

    public boolean isStoragePermanentDenied() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getBoolean(KEY_STORAGE_PERMANENT_DENIED, false);
    }

    public void setStoragePermanentDenied(final boolean denied) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putBoolean(KEY_STORAGE_PERMANENT_DENIED, denied).apply();
    }

    public int getStorageDeniedCounter() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getInt(KEY_STORAGE_DENIED_COUNTER, 0);
    }

    public void setStorageDeniedCounter(final int counter) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putInt(KEY_STORAGE_DENIED_COUNTER, counter).apply();
    }

    /**
     * Stores whatever long the caller passes, with no unit imposed; 0 means it was never set.
     */
    public long getLastRefresh() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getLong(PREFS_LAST_REFRESH, 0);
    }

    public String getExpirationDate() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getString(PREFS_EXPIRATION_DATE, "");
    }

    public void setLastRefresh(long date) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putLong(PREFS_LAST_REFRESH, date).apply();
    }

    public void setExpirationDate(String date) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putString(PREFS_EXPIRATION_DATE, date).apply();
    }

    public String getUserToken() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getString(PREFS_USER_TOKEN, "");
    }

    public void setUserToken(String userToken) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putString(PREFS_USER_TOKEN, userToken).apply();
    }

    /**
     * Defaults to null rather than an empty string, so a token that was never stored can be told
     * apart.
     */
    public String getDeviceToken() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getString(PREFS_DEVICE_TOKEN, null);
    }

    public void setDeviceToken(String deviceToken) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putString(PREFS_DEVICE_TOKEN, deviceToken).apply();
    }

    public boolean isWelcomeShowed() {
        if (mPrefs == null) initPrefs();
        return mPrefs.getBoolean(PREFS_WELCOME_SHOWED, false);
    }

    public void setWelcomeShowed(boolean welcomeShowed) {
        if (mPrefs == null) initPrefs();
        mPrefs.edit().putBoolean(PREFS_WELCOME_SHOWED, welcomeShowed).apply();
    }

    /**
     * The first call copies Settings.Secure.ANDROID_ID into the file, and later calls return that
     * copy until cleanPrefs clears it. The annotation silences the lint warning about reading a
     * hardware identifier.
     */
    @SuppressLint("HardwareIds")
    public String getDeviceUniqueId() {

        String deviceUid;
        if (mPrefs == null) initPrefs();
        // Uses contains() instead of a null check, so any stored entry is returned as it is
        // without reading Settings again.
        if (mPrefs.contains(PREFS_DEVICE_UNIQUE_ID)) {
            deviceUid = mPrefs.getString(PREFS_DEVICE_UNIQUE_ID, "");
        } else {
            deviceUid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            mPrefs.edit().putString(PREFS_DEVICE_UNIQUE_ID, deviceUid).apply();
        }
        return deviceUid;
    }
}
