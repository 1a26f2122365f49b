package com.tortalia.droid.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers for the HTTP gateways. Both methods close the stream they are given.
 */
public final class IOUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private IOUtils() {
	}

	/**
	 * Reads the stream to its end. A read failure is not thrown: its message is appended to error,
	 * and the bytes read so far are returned, so callers test error's length.
	 */
	public static byte[] toByteArrayUsingOutputStream(InputStream input, StringBuilder error) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
			error.append(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
		} finally {
			try {
				input.close();
			} catch (IOException ignored) {
			}
		}
		return output.toByteArray();
	}

	/**
	 * Writes the text as UTF-8 and closes the stream, which for a connection's output stream ends
	 * the request body.
	 */
	public static void toOutputStream(String text, OutputStream output) throws IOException {
		try {
			output.write(text.getBytes(UTF_8));
			output.flush();
		} finally {
			output.close();
		}
	}
}
