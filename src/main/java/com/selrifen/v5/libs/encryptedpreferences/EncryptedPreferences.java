/*
 * Stores strings, booleans and ints in one private SharedPreferences file, with both names and
 * values hidden behind the password given to the Builder. Each name becomes a Base64 SHA-256 of
 * the password, a newline and the name. Each value is encrypted with AES-CBC under the first 16
 * bytes of the password's SHA-256, and a fresh random IV is stored in front of the cipher text.
 * Reads reverse this and return the caller's default when an entry is missing or fails to decrypt;
 * writes go through EncryptedEditor and take effect on apply.
 */
package com.selrifen.v5.libs.encryptedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key/value store whose keys and values are encrypted with a password. Keys are stored as a
 * SHA-256 of password and key; values as AES-CBC with a random IV, Base64 text. A value written
 * under one password cannot be found under another, so it reads back as the default.
 */
public final class EncryptedPreferences {

    private static final String FILE_NAME = "encrypted_preferences";

    private final SharedPreferences prefs;
    private final String password;
    private final SecretKeySpec key;

    private EncryptedPreferences(Context context, String password) {
        this.prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        this.password = password;
        // Truncating the 32-byte digest to 16 bytes gives an AES-128 key; the password must not be
        // null, since sha256 calls getBytes on it.
        this.key = new SecretKeySpec(Arrays.copyOf(sha256(password), 16), "AES");
    }

    public String getString(String name, String defaultValue) {
        String value = read(name);
        // read returns null both for an absent entry and for one that fails to decrypt, and both
        // cases map to the default.
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = read(name);
        // Values are stored as text, and anything other than "true" (ignoring case) parses as
        // false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String name, int defaultValue) {
        String value = read(name);
        // If the stored text is not a number, for example a name written with putString("abc") and
        // read here, parseInt throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public EncryptedEditor edit() {
        return new EncryptedEditor(prefs.edit());
    }

    private String storedKey(String name) {
        // The newline keeps the password and name from running together; a given name always maps
        // to the same stored key under one password, which is how reads find writes.
        return Base64.encodeToString(sha256(password + "\n" + name), Base64.NO_WRAP);
    }

    private String read(String name) {
        String stored = prefs.getString(storedKey(name), null);
        if (stored == null) {
            return null;
        }
        try {
            // The decoded value holds a 16-byte IV and then the cipher text; data shorter than 16
            // bytes makes the IV spec throw IllegalArgumentException, which is caught below.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            // Each write draws a new random IV, so the same value encrypts to different text every
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // copyOf extends the IV to the full length, then the cipher text fills bytes 16
            // onward, which is the layout read expects.
            byte[] data = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, data, 16, body.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Failures become an unchecked exception, so putString and its callers declare
            // nothing.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects encrypted writes; {@link #apply()} stores them. */
    public final class EncryptedEditor {
        private final SharedPreferences.Editor editor;

        EncryptedEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public EncryptedEditor putString(String name, String value) {
            // A null value removes the entry, so a later get returns its default.
            if (value == null) {
                editor.remove(storedKey(name));
            } else {
                editor.putString(storedKey(name), encrypt(value));
            }
            return this;
        }

        public EncryptedEditor putBoolean(String name, boolean value) {
            // Booleans and ints are stored in string form and encrypted like any string, e.g. true
            // becomes "true".
            return putString(name, String.valueOf(value));
        }

        public EncryptedEditor putInt(String name, int value) {
            return putString(name, String.valueOf(value));
        }

        public void apply() {
            // SharedPreferences.apply updates the in-memory values at once and writes to disk in
            // the background, so reads from this store see the new values right away.
            editor.apply();
        }
    }

    public static final class Builder {
        private final Context context;
        private String password;

        public Builder(Context context) {
            // Keeping only the application context means an Activity passed in is not retained.
            this.context = context.getApplicationContext();
        }

        public Builder withEncryptionPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * withEncryptionPassword must be called first: with a null password, the constructor fails
         * inside sha256.
         */
        public EncryptedPreferences build() {
            return new EncryptedPreferences(context, password);
        }
    }
}
