/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.resilientefforts.exceptions.WrappedException;

public class OSUtilities {

	/**
	 * Runs command, waits for it and returns what it wrote (output and errors together).
	 */
	public static String executeCommand(String command) throws WrappedException {
		try {
			ProcessBuilder builder = new ProcessBuilder(tokenize(command));
			builder.redirectErrorStream(true);
			Process process = builder.start();
			InputStream in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			process.waitFor();
			return out.toString();
		} catch (IOException e) {
			throw new WrappedException("OSUtilities.ErrorExecutingCommand", e);
		} catch (InterruptedException e) {
			throw new WrappedException("OSUtilities.ErrorExecutingCommand", e);
		}
	}

	/** Splits at spaces, keeping "quoted parts" together. */
	private static java.util.List tokenize(String command) {
		java.util.List parts = new java.util.ArrayList();
		StringBuffer current = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ' ' && !quoted) {
				if (current.length() > 0)
					parts.add(current.toString());
				current.setLength(0);
			} else
				current.append(c);
		}
		if (current.length() > 0)
			parts.add(current.toString());
		return parts;
	}
}
