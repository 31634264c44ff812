/*
 * Decrypts a fixed Base64 text with an AesCipher built from a seed and key size 128 and expects a
 * small JSON document; with another seed, it expects a GeneralSecurityException.
 */
package com.galsario.m360.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    @Test
    public void decryptsAKnownPairAndRefusesAnotherKey() throws Exception {
        // Made with openssl: key = first 16 bytes of SHA-256("AES_KEY_PLACEHOLDER"), IV 00..0f, then Base64(IV || ciphertext).
        String text = "AAECAwQFBgcICQoLDA0OD7J1rAdnnNcyFzDm52luIPo=";
        assertEquals("{\"port\":7100}", new AesCipher("AES_KEY_PLACEHOLDER".getBytes(), 128).decrypt(text));
        try {
            // Any returned string, even garbage, fails the test; only a GeneralSecurityException
            // counts as refusal.
            new AesCipher("another seed".getBytes(), 128).decrypt(text);
            fail("decrypted with another key");
        } catch (GeneralSecurityException expected) {
        }
    }
}
