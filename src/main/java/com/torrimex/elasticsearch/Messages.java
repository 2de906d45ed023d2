package com.torrimex.elasticsearch;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of this package, read from messages.properties beside it.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.torrimex.elasticsearch.messages"); //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		return getString(RESOURCE_BUNDLE, key);
	}

	/**
	 * A key that the bundle lacks is answered with the key itself, between exclamation marks.
	 */
	public static String getString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
