/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.exceptions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A checked exception that carries a message key (looked up in a resource bundle when one is
 * named) and the exception it wraps.
 */
public class WrappedException extends Exception {

	private final String bundleName;
	private final String key;

	public WrappedException(String key, Throwable cause) {
		this(null, key, cause);
	}

	public WrappedException(String bundleName, String key, Throwable cause) {
		super(message(bundleName, key, cause), cause);
		this.bundleName = bundleName;
		this.key = key;
	}

	public String getBundleName() {
		return bundleName;
	}

	public String getKey() {
		return key;
	}

	private static String message(String bundleName, String key, Throwable cause) {
		String text = key;
		if (bundleName != null && key != null) {
			try {
				text = ResourceBundle.getBundle(bundleName).getString(key);
			} catch (MissingResourceException e) {
				// the key itself stands for the message
			}
		}
		return cause == null ? text : text + ": " + cause;
	}
}
