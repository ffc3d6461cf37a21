package com.priritia.fileSystem;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The MD5 digest of a block of file data, so two reads of the same block can be compared. Printed
 * as sixteen hex bytes separated by blanks (47 characters).
 */
public class FileHash implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] digest;

    /** The digest of no data. */
    public FileHash()
    {
        this(new byte[0], 0, 0);
    }

    public FileHash(byte[] data, int offset, int length)
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, offset, length);
            digest = md5.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public boolean equals(Object other)
    {
        return other instanceof FileHash && Arrays.equals(digest, ((FileHash) other).digest);
    }

    public int hashCode()
    {
        return Arrays.hashCode(digest);
    }

    public String toString()
    {
        StringBuffer text = new StringBuffer(47);
        for (int n = 0; n < digest.length; n++)
        {
            if (n > 0)
                text.append(' ');
            int value = digest[n] & 0xff;
            text.append(Character.forDigit(value >> 4, 16)).append(Character.forDigit(value & 15, 16));
        }
        return text.toString();
    }
}
