/*
 * Checks that PreferenceService saves a security code, and keys encrypted under it, that can be
 * read back only with the same code, and that clearConfig forgets everything. The values persist
 * in the user Preferences node at PREFERENCES_PATH, outside the JVM, so each test first clears
 * them.
 */
package com.melsatix.s3.ks3.explorer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;

public class PreferenceServiceTest {

    private final PreferenceService preferences = PreferenceService.getInstance();

    @Before
    public void clear() {
        preferences.clearConfig();
    }

    @Test
    public void keysSavedUnderTheSecurityCodeComeBackOnlyWithIt() throws Exception {
        String secretKey = "test-secret-key-000000000000000000001";
        assertFalse(preferences.existSecurityCode());

        // what SetSecurityCodeFrame saves for a bucket login
        preferences.setSecurityCode("code-123");
        preferences.setBucketName("test-bucket", "code-123");
        // A non-ASCII access key checks that the text survives encryption and decryption
        // unchanged.
        preferences.setAccessKey("AK短", "code-123");
        preferences.setSecretKey(secretKey, "code-123");

        // what LoginBySecurityCodeFrame reads on the next start
        assertTrue(preferences.existSecurityCode());
        assertFalse(preferences.verifySecurityCode("code-124"));
        assertTrue(preferences.verifySecurityCode("code-123"));
        assertEquals("AK短", preferences.getAccessKey("code-123"));
        assertEquals(secretKey, preferences.getSecretKey("code-123"));
        assertEquals("test-bucket", preferences.getBucketName("code-123"));

        Preferences stored = Preferences.userRoot().node(PreferenceService.PREFERENCES_PATH);
        // The raw stored values must not hold the code, the secret or the bucket name as readable
        // text.
        assertFalse(stored.get("SECURITY_CODE_KEY", "").contains("code-123"));
        assertFalse(stored.get("SECURITY_SECERT_KEY", "").contains("secret"));
        assertFalse(stored.get("SECURITY_BUCKET_NAME", "").contains("bucket"));
    }

    @Test
    public void anAccountLoginStoresNoBucketAndClearingForgetsTheCode() throws Exception {
        preferences.setSecurityCode("code-123");
        preferences.setAccessKey("AKTEST00000000000001", "code-123");
        preferences.setSecretKey("secret", "code-123");
        // No bucket name was saved, so reading it gives null.
        assertNull(preferences.getBucketName("code-123"));

        preferences.clearConfig();
        assertFalse(preferences.existSecurityCode());
        assertFalse(preferences.verifySecurityCode("code-123"));
    }
}
