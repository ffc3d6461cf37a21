package com.priritia.util.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Authorization responses and compressed message attributes travel through DeflaterCompression.
 */
public class DeflaterCompressionTest {

    @Test
    public void compressedDataComesBackAndRepeatedDataShrinks() throws Exception {
        byte[] text = new byte[15 * 1024];
        Arrays.fill(text, (byte) 'a');
        byte[] compressed = DeflaterCompression.compress(text);
        assertTrue(compressed.length < text.length / 10);
        assertArrayEquals(text, DeflaterCompression.decompress(compressed));

        byte[] random = new byte[70000];
        new Random(5).nextBytes(random);
        assertArrayEquals(random, DeflaterCompression.decompress(DeflaterCompression.compress(random)));
        assertArrayEquals(new byte[0], DeflaterCompression.decompress(DeflaterCompression.compress(new byte[0])));
    }

    @Test
    public void damagedDataIsAnIOException() {
        byte[] compressed = DeflaterCompression.compress("some authorization xml".getBytes());
        try {
            DeflaterCompression.decompress(Arrays.copyOf(compressed, compressed.length / 2));
            fail("truncated data decompressed");
        } catch (IOException expected) {
        }
        try {
            DeflaterCompression.decompress("not compressed".getBytes());
            fail("plain data decompressed");
        } catch (IOException expected) {
        }
    }
}
