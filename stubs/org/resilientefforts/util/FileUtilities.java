/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.resilientefforts.exceptions.WrappedException;

public class FileUtilities {

	/**
	 * Writes all of in to file (replacing it) and closes in.
	 */
	public static void saveFile(File file, InputStream in) throws WrappedException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			throw new WrappedException("FileUtilities.ErrorSavingFile", e);
		}
	}

	public static void saveTextFile(File file, String text) throws WrappedException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new WrappedException("FileUtilities.ErrorSavingFile", e);
		}
	}
}
