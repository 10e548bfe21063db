/*
 * Keeps the password record and a failed-attempt lockout in private SharedPreferences: a random
 * 32-byte salt and a 32-byte PBKDF2 hash stored as Base64 text, plus a failure count and a retry
 * time. The activity calls remainingSeconds before each attempt and verify, then failed or
 * succeeded, on the result. It calls newSalt, derive and save to replace the record.
 */
package com.zalnevik.testdpc.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasswordStore {
    private static final String PREFERENCES = "example_app_password_v1";
    private static final String SALT = "salt";
    private static final String HASH = "hash";
    private static final String FAILURES = "failures";
    private static final String RETRY_AT = "retry_at";
    private static final int ITERATIONS = 600_000;
    private final SharedPreferences prefs;

    public PasswordStore(final Context context) {
        prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isConfigured() {
        // Either key counts, so a half-written record still reads as configured and verify will
        // reject it.
        return prefs.contains(HASH) || prefs.contains(SALT);
    }

    public static byte[] derive(final char[] password, final byte[] salt)
            throws GeneralSecurityException {
        // A 256-bit key gives exactly the 32 bytes that verify requires.
        final PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            final SecretKeyFactory factory =
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // Clears only the spec's copy; the caller still wipes its own array.
            spec.clearPassword();
        }
    }

    public boolean verify(final char[] password) throws GeneralSecurityException {
        final byte[] salt = Base64.decode(prefs.getString(SALT, ""), Base64.NO_WRAP);
        final byte[] expected = Base64.decode(prefs.getString(HASH, ""), Base64.NO_WRAP);
        // A record that isn't exactly 32 bytes in both parts raises an exception, which the
        // activity treats as staying locked.
        if (salt.length != 32 || expected.length != 32) {
            throw new GeneralSecurityException("Invalid password record");
        }
        final byte[] actual = derive(password, salt);
        try {
            // MessageDigest.isEqual compares without stopping at the first differing byte.
            return MessageDigest.isEqual(expected, actual);
        } finally {
            Arrays.fill(actual, (byte) 0);
        }
    }

    public static byte[] newSalt() {
        final byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    public boolean save(final byte[] salt, final byte[] hash) {
        // commit writes synchronously and returns whether it succeeded; the same write resets the
        // lockout counters.
        return prefs.edit()
                .putString(SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                .putInt(FAILURES, 0)
                .putLong(RETRY_AT, 0)
                .commit();
    }

    public long remainingSeconds() {
        // Rounds up to whole seconds and clamps to 0..60; for example, 1500 ms left gives (1500 +
        // 999) / 1000 = 2.
        return Math.min(60, Math.max(0,
                (prefs.getLong(RETRY_AT, 0) - System.currentTimeMillis() + 999) / 1000));
    }

    public void failed() {
        // The count stops at 5, so from the fifth failure on, every further failure sets a fresh
        // 60-second wait; below 5 the retry time is 0.
        final int failures = Math.min(5, prefs.getInt(FAILURES, 0) + 1);
        prefs.edit()
                .putInt(FAILURES, failures)
                .putLong(RETRY_AT, failures >= 5
                        ? System.currentTimeMillis() + 60_000 : 0)
                .commit();
    }

    public void succeeded() {
        prefs.edit().putInt(FAILURES, 0).putLong(RETRY_AT, 0).commit();
    }
}
