/*
 * Discards written bytes while counting them, measuring output length without storing it.
 */
package com.eldaren.email.encoding;

import java.io.OutputStream;

class CountingOutputStream extends OutputStream {
	private long count;

	public CountingOutputStream() {
	}

	public long getCount() {
		return this.count;
	}

	@Override
	public void write(int b) {
		this.count += 1L;
	}
}
