/*
 * Static EL helpers that convert byte arrays to and from standard base64 text, and Serializable
 * objects to and from Java serialization bytes. Each helper returns null for null input.
 */
package com.raldemex.adapters.el.methods;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/**
 * EL functions for binary values: base64 text and Java serialization.
 */
public class BlobELMethods {

	public static String byteArrayToBase64(byte[] bytes) {
		return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] base64ToByteArray(String base64) {
		// Surrounding whitespace is trimmed first. The basic decoder still throws
		// IllegalArgumentException for line breaks or other non-alphabet characters inside the
		// text.
		return base64 == null ? null : Base64.getDecoder().decode(base64.trim());
	}

	public static byte[] javaObjectToByteArray(Serializable object) throws IOException {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream flushes its buffered data into the byte array, so toByteArray is
		// called only after the try block.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	public static Object byteArrayToJavaObject(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// The stored object's class must be loadable here, otherwise ClassNotFoundException is
			// thrown.
			return in.readObject();
		}
	}
}
