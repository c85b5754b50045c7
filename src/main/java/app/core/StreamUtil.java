/*
 * Reads an InputStream fully into one byte array. toByteArray fills a queue of chunks that grow in
 * size, until end of stream or a cap of 2147483639 bytes. combineBuffers then copies the filled
 * part of those chunks into a single array of the exact length read.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public abstract class StreamUtil {
	static {
		new StreamDefaults();
	}

	// Joins the queued chunks into one array of the given total length.
	public static byte[] combineBuffers(ArrayDeque chunks, int totalLength) {
		byte[] empty = {};
		// An empty queue gives an empty array.
		if (chunks.isEmpty()) {
			return empty;
		}
		byte[] first = (byte[]) chunks.remove();
		int length = first.length;
		int remaining = totalLength - length;
		// A single chunk of exactly the total length is returned without copying.
		if (length == totalLength) {
			return first;
		}
		byte[] result = Arrays.copyOf(first, totalLength);
		// Worked example: chunks of 128 and 512 bytes with a total of 300 bytes. The first chunk
		// is copied and padded to 300, the offset starts at 128, and 172 bytes come from the
		// second chunk.
		int offset = totalLength - remaining;
		while (remaining > 0) {
			byte[] chunk = (byte[]) chunks.remove();
			int min = Math.min(remaining, chunk.length);
			System.arraycopy(chunk, 0, result, offset, min);
			remaining -= min;
			offset += min;
		}
		return result;
	}

	public static byte[] toByteArray(InputStream inputStream) throws IOException {
		inputStream.getClass();
		ArrayDeque chunks = new ArrayDeque(20);
		// Evaluates to 128: highestOneBit(0) is 0, so the max picks 128.
		int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
		int total = 0;
		// The cap of 2147483639 keeps the total just under Integer.MAX_VALUE.
		while (total < 2147483639) {
			int chunkSize = Math.min(bufferSize, 2147483639 - total);
			byte[] chunk = new byte[chunkSize];
			chunks.add(chunk);
			int offset = 0;
			while (offset < chunkSize) {
				int read = inputStream.read(chunk, offset, chunkSize - offset);
				// On end of stream, total counts only bytes actually read, so the last partly
				// filled chunk is trimmed in the copy.
				if (read == -1) {
					return combineBuffers(chunks, total);
				}
				offset += read;
				total += read;
			}
			// Sizes grow 128, 512, 2048, 8192 and then double; long arithmetic keeps the product
			// from overflowing int.
			bufferSize = (int) Math.min((long) bufferSize * (bufferSize < 4096 ? 4 : 2), Integer.MAX_VALUE);
		}
		// At the cap, one more readable byte means the input cannot fit in one array.
		if (inputStream.read() != -1) {
			throw new OutOfMemoryError("input is too large to fit in a byte array");
		}
		return combineBuffers(chunks, 2147483639);
	}
}
