/*
 * Checks that an explicitly seeded generator is deterministic and that its successive blocks
 * differ. With the provider installed first, unseeded instances obtained by name and by default
 * both come from it, seed themselves from another provider, and still produce seeds.
 */
package com.ibm.securerandom.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.Test;

public class SecureRandomTest {

    private final Provider provider = new IBMSecureRandom();

    private byte[] seededBytes(byte[] seed) throws Exception {
        // A fresh instance per call starts with no state. Seeding before nextBytes stops
        // self-seeding, so the output depends on the seed alone.
        java.security.SecureRandom random = java.security.SecureRandom.getInstance("IBMSecureRandom", provider);
        random.setSeed(seed);
        byte[] bytes = new byte[40];
        random.nextBytes(bytes);
        return bytes;
    }

    @Test
    public void sameSeedGivesSameBytesAndBlocksDoNotRepeat() throws Exception {
        byte[] bytes = seededBytes(new byte[] {1, 2, 3});
        assertArrayEquals(bytes, seededBytes(new byte[] {1, 2, 3}));
        assertFalse(Arrays.equals(bytes, seededBytes(new byte[] {1, 2, 4})));
        // Compares the first and second 16-byte blocks of the 40 output bytes.
        assertFalse(Arrays.equals(Arrays.copyOfRange(bytes, 0, 16), Arrays.copyOfRange(bytes, 16, 32)));
    }

    @Test
    public void unseededSeedsItselfWithTheProviderFirst() throws Exception {
        // Position 1 makes it the preferred provider, so new SecureRandom() also picks it, while
        // its seeding skips it and uses the next provider.
        Security.insertProviderAt(provider, 1);
        try {
            java.security.SecureRandom first = java.security.SecureRandom.getInstance("IBMSecureRandom");
            java.security.SecureRandom second = new java.security.SecureRandom();
            assertEquals(provider, first.getProvider());
            assertEquals(provider, second.getProvider());
            byte[] a = new byte[16];
            byte[] b = new byte[16];
            first.nextBytes(a);
            second.nextBytes(b);
            // Each instance seeds itself separately, so their first blocks are expected to differ.
            assertFalse(Arrays.equals(a, b));
            assertEquals(24, first.generateSeed(24).length);
            assertEquals(8, java.security.SecureRandom.getSeed(8).length);
        } finally {
            // Removal in finally keeps the provider from staying first for later tests.
            Security.removeProvider(provider.getName());
        }
    }
}
