package com.priritia.util.md5;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class MD5Generator {

    /**
     * @return the 16-byte MD5 digest of data
     * @throws IOException when the platform has no MD5 digest
     */
    public static byte[] getHash(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
