/*
 * Checks PasswordStore against its preferences file, which the tests also edit directly to build
 * half-written records and expired waits.
 */
package com.zalnevik.testdpc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class PasswordStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PasswordStore store = new PasswordStore(context);
    /**
     * This is the file the store reads; JUnit builds a new instance per test, and Robolectric
     * gives each test fresh storage, so the first check sees nothing configured.
     */
    private final SharedPreferences prefs =
            context.getSharedPreferences("example_app_password_v1", Context.MODE_PRIVATE);

    @Test
    public void savedRecordVerifiesOnlyTheRightPassword() throws Exception {
        final byte[] salt = PasswordStore.newSalt();
        assertTrue(store.save(salt, PasswordStore.derive("password1".toCharArray(), salt)));
        assertTrue(store.verify("password1".toCharArray()));
        // A different password on the same record verifies false rather than throwing.
        assertFalse(store.verify("password2".toCharArray()));
    }

    @Test
    public void halfARecordIsConfiguredButCannotBeVerified() {
        assertFalse(store.isConfigured());
        for (final String key : new String[]{"salt", "hash"}) {
            // Each round clears the file and writes only one of the two entries; the value only
            // needs to be present.
            prefs.edit().clear().putString(key, "AAAA").commit();
            assertTrue(store.isConfigured());
            // Half a record throws, unlike a wrong password, which returns false.
            assertThrows(GeneralSecurityException.class,
                    () -> store.verify("password1".toCharArray()));
        }
    }

    @Test
    public void fifthFailureStartsTheWaitUntilSuccess() {
        for (int i = 0; i < 4; i++) {
            store.failed();
            // Failures one to four leave no wait; the fifth starts one of 60 seconds.
            assertEquals(0, store.remainingSeconds());
        }
        store.failed();
        assertEquals(60, store.remainingSeconds());
        // Once the wait has run out, each further failure restarts it.
        prefs.edit().putLong("retry_at", 0).commit();
        store.failed();
        assertEquals(60, store.remainingSeconds());
        store.succeeded();
        assertEquals(0, store.remainingSeconds());
        // After a success the count is zero again, so a single failure starts no wait.
        store.failed();
        assertEquals(0, store.remainingSeconds());
    }
}
