package jp.co.bririnix.android.connect.util;

import java.io.IOException;

/**
 * Small replacement of the Connect library's Base64 decoder, handing on to android.util.Base64.
 * Text that is not Base64 throws IOException.
 */
public class Base64 {
	public static byte[] decode(String text) throws IOException {
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (RuntimeException e) {
			throw new IOException("not Base64: " + text, e);
		}
	}
}
