package com.daldevik.util;

/**
 * String checks shared by the AdRock views.
 */
public final class Strings {
	private Strings() {
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
