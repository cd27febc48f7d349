/*
 * Compares this provider's MD5 with the MD5 of the installed providers. Input is fed whole, in
 * growing pieces and byte by byte, and output is written into an offset buffer. Further cases
 * clone a digest part way and update a clone and its original on two threads.
 */
package com.ibm.securerandom.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import org.junit.Test;

public class MD5Test {

    private final Provider provider = new IBMSecureRandom();

    private static byte[] input(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Deterministic, varied bytes that wrap modulo 256, for example i = 0 gives 7 and i =
            // 1 gives 38.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    private MessageDigest md5() throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5", provider);
        // Makes sure the implementation under test is this provider's own and not one found
        // elsewhere.
        assertEquals(provider, md.getProvider());
        return md;
    }

    @Test
    public void digestsEqualJdkMd5InPiecesAndBySingleBytes() throws Exception {
        // tails of 55 and 64 bytes fit one block, 56 leaves one free word, 61 fills the block
        for (int length : new int[] {0, 55, 56, 61, 64, 200}) {
            byte[] data = input(length);
            byte[] expected = MessageDigest.getInstance("MD5").digest(data);
            MessageDigest pieces = md5();
            // Pieces grow by 6 bytes each, so length 55 is fed as 1, 7, 13, 19 and then 15 bytes.
            // Length 0 makes no update at all.
            for (int offset = 0, piece = 1; offset < length; offset += piece, piece += 6) {
                pieces.update(data, offset, Math.min(piece, length - offset));
            }
            assertArrayEquals("length " + length, expected, pieces.digest());
            MessageDigest bytes = md5();
            for (byte b : data) {
                bytes.update(b);
            }
            assertArrayEquals("length " + length, expected, bytes.digest());
            // digest() resets the object, so hashing the same data again must repeat the result.
            bytes.update(data);
            assertArrayEquals("after reset, length " + length, expected, bytes.digest());
        }
    }

    @Test
    public void digestIntoBufferWritesAtOffsetAndRefusesShortLength() throws Exception {
        byte[] data = input(100);
        byte[] expected = MessageDigest.getInstance("MD5").digest(data);
        MessageDigest md = md5();
        md.update(data);
        byte[] out = new byte[20];
        try {
            md.digest(out, 3, 15);
            fail("length under 16 accepted");
        } catch (DigestException expectedException) {
            // the digest does not fit
        }
        // The refused call must leave the 100 accumulated bytes untouched, or this digest would
        // differ. The 16 bytes land at indexes 3 to 18.
        assertEquals(16, md.digest(out, 3, 16));
        assertArrayEquals(expected, Arrays.copyOfRange(out, 3, 19));
    }

    @Test
    public void clonePartWayFinishesApartFromOriginal() throws Exception {
        byte[] data = input(150);
        MessageDigest md = md5();
        md.update(data, 0, 70);
        // After 70 bytes the clone holds one finished 64-byte block and 6 pending bytes, and both
        // must be copied. The original then reaches 150 bytes and the copy 80.
        MessageDigest copy = (MessageDigest) md.clone();
        md.update(data, 70, 80);
        copy.update(data, 70, 10);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), md.digest());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(Arrays.copyOf(data, 80)), copy.digest());
    }

    @Test
    public void cloneAndOriginalUpdatedOnTwoThreadsBothFinishRight() throws Exception {
        // A megabyte keeps both updates running at the same time, so any state shared between
        // clone and original would spoil a result.
        byte[] data = input(1 << 20);
        MessageDigest md = md5();
        MessageDigest copy = (MessageDigest) md.clone();
        Thread other = new Thread(() -> copy.update(data));
        other.start();
        md.update(data);
        // Joining makes the other thread's update complete and visible before the copy is
        // finished.
        other.join();
        byte[] expected = MessageDigest.getInstance("MD5").digest(data);
        assertArrayEquals(expected, md.digest());
        assertArrayEquals(expected, copy.digest());
    }
}
