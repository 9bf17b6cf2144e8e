package it.brinotor.nativelib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The pixel buffer the native engine draws the map into: width x height pixels of 4 bytes.
 */
public class NavImageWrapper {
	private static final int BYTES_PER_PIXEL = 4;
	private final int width;
	private final int height;
	private final ByteBuffer buffer;

	public NavImageWrapper(int width, int height) {
		this.width = width;
		this.height = height;
		buffer = ByteBuffer.allocateDirect(width * height * BYTES_PER_PIXEL).order(ByteOrder.nativeOrder());
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}
}
