package com.daldevik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads files shipped on the class path beside this class (src/main/resources/com/daldevik/util),
 * so the AdRock views need no Context to find them.
 */
public final class ResourceHelper {
	private ResourceHelper() {
	}

	public static String loadText(String name) {
		Scanner scanner = new Scanner(ResourceHelper.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A");
		try {
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			scanner.close();
		}
	}

	public static Bitmap loadBitmap(String name) {
		InputStream in = ResourceHelper.class.getResourceAsStream(name);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
