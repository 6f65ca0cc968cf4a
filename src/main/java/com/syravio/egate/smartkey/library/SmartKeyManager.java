package com.syravio.egate.smartkey.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import okio.ByteString;

/**
 * Class for managing the HCE data. Allows to read and change the data that
 * will be sent over NFC.
 */
public class SmartKeyManager {

    private static final String PREF_KEY_KEY_UID =
            "com.syravio.smartkey.library.SmartKeyManager.PREF_KEY_KEY_UID";
    private static final String PREF_KEY_KEY_DATA =
            "com.syravio.smartkey.library.SmartKeyManager.PREF_KEY_KEY_DATA";

    /**
     * Single shared instance, created on the first of() call and kept for the life of the process.
     */
    private static SmartKeyManager sInstance;

    private Context mContext;

    private SharedPreferences mPrefs;

    private String mKeyUid = "";

    private String mKeyData = "";

    private SmartKeyManager(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Fields start as the stored values, or as empty strings when nothing was saved.
        load();
    }

    /**
     * Get the instance of the <code>SmartKeyManager</code>.
     *
     * @param context Context used for accessing the shared preferences.
     * @return <code>SmartKeyManager</code> instance.
     */
    public static SmartKeyManager of(Context context) {
        if (sInstance == null) {
            // The application context is held, so the instance does not keep the caller's context
            // alive.
            sInstance = new SmartKeyManager(context.getApplicationContext());
        }

        return sInstance;
    }

    private void load() {
        mKeyUid = mPrefs.getString(PREF_KEY_KEY_UID, "");
        mKeyData = mPrefs.getString(PREF_KEY_KEY_DATA, "");
    }

    private void save() {
        // apply() writes to disk asynchronously; the fields already hold the new values.
        mPrefs.edit()
                .putString(PREF_KEY_KEY_UID, mKeyUid)
                .putString(PREF_KEY_KEY_DATA, mKeyData)
                .apply();
    }

    /**
     * Update the Key Uid and the Key Data.
     *
     * @param keyUid  Hex string containing key uid.
     * @param keyData Base64 encoded key data.
     */
    public void updateKey(String keyUid, String keyData) {
        // Empty strings are accepted and make both getters return ByteString.EMPTY.
        if (keyUid == null || keyData == null) {
            throw new NullPointerException();
        }

        mKeyUid = keyUid;
        mKeyData = keyData;

        save();
    }

    /**
     * Get the key data as a {@link ByteString}.
     *
     * @return Key data <code>ByteString</code>.
     */
    public ByteString getKeyData() {
        if (mKeyData == null || mKeyData.length() == 0) {
            return ByteString.EMPTY;
        }

        return ByteString.decodeBase64(mKeyData);
    }

    /**
     * Get the key uid as a {@link ByteString}.
     *
     * @return Key uid <code>ByteString</code>.
     */
    public ByteString getKeyUid() {
        if (mKeyUid == null || mKeyUid.length() == 0) {
            return ByteString.EMPTY;
        }

        // The hex bytes are reversed, e.g. "0A0B0C" becomes 0C 0B 0A; an odd-length array keeps
        // its middle byte in place.
        byte[] data = ByteString.decodeHex(mKeyUid).toByteArray();
        // Reverse the byte order
        for (int i = 0; i < data.length / 2; i++) {
            byte temp = data[i];
            data[i] = data[data.length - i - 1];
            data[data.length - i - 1] = temp;
        }

        return ByteString.of(data);
    }
}
