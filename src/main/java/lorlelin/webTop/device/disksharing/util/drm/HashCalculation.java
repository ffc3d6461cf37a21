/*
 * Computes SHA-256 digests of files on disk, compares two digests byte by byte, and turns a digest
 * into text. The File overload does the work by streaming the file in 32 KB chunks into a
 * MessageDigest. The path-and-name overload only checks its arguments and then delegates to it.
 * Failures return null instead of throwing, so callers must treat null as "no hash", and compare
 * treats any null input as a mismatch.
 */
package lorlelin.webTop.device.disksharing.util.drm;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class HashCalculation
{
	/**
	 * Returns the 32-byte SHA-256 digest, or null when the file is missing, cannot be opened or
	 * cannot be read. Every Throwable is caught and printed, so no exception reaches the caller.
	 */
	public static byte[] calculate(File file)
	{
		FileInputStream fin = null;
		try
        {
			// A missing file returns before any stream is opened, so there is nothing to close on
			// this path.
			if (!file.exists())
			{
				return null;
			}

			fin = new FileInputStream(file);
        }
		catch (Throwable e)
        {
          System.out.println("Error in HashCalculation 1: " + e);
          fin = null;
        }
        // Opening failed, so there is no stream to hash or close.
        if (fin == null)
        {
          return null;
        }

        byte[] result = null;
        try
        {
        	// create a message digest object
        	MessageDigest  shaDigest = MessageDigest.getInstance("SHA-256");

        	// read in the file
            byte data[] = new byte[32768];
            int byteRead = 0;
            // Reads until read returns -1 and feeds only the first byteRead bytes to the digest,
            // because the last chunk usually fills the buffer only partly; a 40000-byte file, for
            // example, is read as 32768 and then 7232 bytes.
            for (;;)
            {
              byteRead = fin.read(data);
              if (byteRead == -1)
              {
                break;
              }
              shaDigest.update(data, 0, byteRead);
            }

            // take the binary digest result
            result = shaDigest.digest();
        }
        catch (Throwable e)
        {
          // Any digest or read failure discards the partial work, so the method returns null
          // rather than a digest of part of the file.
          System.out.println("Error in HashCalculation 2: " + e);
          result = null;
        }

        // The close runs after both the success path and the failure path, so the stream is
        // released either way; a failed close is only printed and leaves result unchanged.
        try
        {
          fin.close();
        }
        catch (Throwable e)
        {
          System.out.println("Error in HashCalculation 3: " + e);
        }

		return result;
	}

	/**
	 * A null path or filename returns null without touching the file system; otherwise the two are
	 * joined as parent and child.
	 */
	public static byte[] calculate(String path, String filename)
	{
		// check path
		if (path == null)
		{
			return null;
		}

		if (filename == null)
		{
			return null;
		}

		File file = new File(path, filename);
		return calculate(file);
	}

	/**
	 * Returns true only when both arrays are non-null, have the same length and match at every
	 * index, so two nulls compare as unequal; it returns at the first differing byte.
	 */
	public static boolean compare(byte[] hash1, byte[] hash2)
	{
		if (hash1 == null || hash2 == null)
		{
			return false;
		}

		if (hash1.length != hash2.length)
		{
			return false;
		}

		for (int i = 0; i < hash1.length; i++)
		{
			if (hash1[i] != hash2[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins each byte's signed decimal value with no separator, so {1, -2, 30} gives "1-230".
	 * Different arrays can give the same text, since {1, 23} and {12, 3} both give "123", so use
	 * compare for equality.
	 */
	public static String toString(byte[] hash)
	{
		String result = "";
		for (int i = 0; i < hash.length; i++)
		{
			result = (result) + hash[i];
		}
		return result;
	}

	/**
	 * Manual timing run: hashes a few files from a fixed folder, some of them twice, and prints
	 * the name, the hash text, the hash length and the elapsed milliseconds.
	 */
	public static void main(String args[])
	{
		String path = "C:/folder test1";
		String filename = "lion.mpeg";
		long time = System.currentTimeMillis();
		byte[] hash = HashCalculation.calculate(path, filename);
		System.out.println("path : " + filename + " : " + HashCalculation.toString(hash) + " : " + hash.length + " : " + (System.currentTimeMillis() - time));

		filename = "01.mp3";
		time = System.currentTimeMillis();
		hash = HashCalculation.calculate(path, filename);
		System.out.println("path : " + filename + " : " + HashCalculation.toString(hash) + " : " + hash.length + " : " + (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		hash = HashCalculation.calculate(path, filename);
		System.out.println("path : " + filename + " : " + HashCalculation.toString(hash) + " : " + hash.length + " : " + (System.currentTimeMillis() - time));

		filename = "03.mp3";
		time = System.currentTimeMillis();
		hash = HashCalculation.calculate(path, filename);
		System.out.println("path : " + filename + " : " + HashCalculation.toString(hash) + " : " + hash.length + " : " + (System.currentTimeMillis() - time));

		hash = HashCalculation.calculate(path, filename);
		time = System.currentTimeMillis();
		System.out.println("path : " + filename + " : " + HashCalculation.toString(hash) + " : " + hash.length + " : " + (System.currentTimeMillis() - time));

		filename = "05.mp3";
		time = System.currentTimeMillis();
		hash = HashCalculation.calculate(path, filename);
		System.out.println("path : " + filename + " : " + HashCalculation.toString(hash) + " : " + hash.length + " : " + (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		hash = HashCalculation.calculate(path, filename);
		System.out.println("path : " + filename + " : " + HashCalculation.toString(hash) + " : " + hash.length + " : " + (System.currentTimeMillis() - time));
	}
}
