/*
 * Checks that both ciphers round-trip: GenerationLibrary packs two ints into a code and back, and
 * SimpleCipher reverses its own output under the same key.
 */
package com.norbelio.encryption;

import static org.junit.Assert.*;

import org.junit.Test;

public class EncryptionTest {
    @Test
    public void generationCodeRoundTripsAndRejectsWrongLength() {
        String code = GenerationLibrary.encryption(1234, 5678);
        assertArrayEquals(new int[] { 1234, 5678 }, GenerationLibrary.decryption(code));
        // One extra character makes decryption return the pair -1, -1 instead of throwing.
        assertArrayEquals(new int[] { -1, -1 }, GenerationLibrary.decryption(code + "A"));
    }

    @Test
    public void simpleCipherDecryptsWhatItEncrypts() {
        SimpleCipher cipher = new SimpleCipher();
        String secret = cipher.encrypt("9876543210", 3);
        assertEquals("zIpGclPC8A", secret);
        assertEquals("9876543210", cipher.decrypte(secret, 3));
    }
}
