/*
 * Decodes an HTTP chunked body from an underlying stream. Each chunk starts with a hexadecimal
 * size line ended by CRLF, and every chunk after the first must follow an empty line that closes
 * the previous chunk's data. Every read path calls getChunkSize, which reads a new header only
 * when the current chunk is used up. On the zero-size chunk it drops the stream and reports the
 * end of the response to the client.
 */
package com.galtenex.msp.rpc;

import java.io.IOException;
import java.io.InputStream;

class ChunkedInputStream extends InputStream {
	private EwHttpClient client;
	private InputStream in;
	/**
	 * Header lines longer than 32 characters are rejected by readLine.
	 */
	private final char [] line_buffer = new char[32];
	private long chunk_size;
	/**
	 * False until the first size line is read, so the first chunk is not expected to follow an
	 * empty line.
	 */
	private boolean chunk_started = false;

	ChunkedInputStream(EwHttpClient client, InputStream in) {
		this.client = client;
		this.in = in;
		chunk_size = 0;
	}

	/**
	 * Returns the bytes left in the current chunk, for example 26 after the line "1a". Any
	 * IOException closes and drops the stream before being rethrown.
	 */
	private long getChunkSize() throws IOException {
		try {
			if ((chunk_size == 0) && (in != null)) {
				if (chunk_started) {
					String end_of_chunk = readLine();
					if (end_of_chunk.length() > 0) {
						throw new IOException("Invalid chunk transfer: new line expected");
					}
				}
				String chunk_size_at_string = readLine();
				chunk_started = true;
				chunk_size = Long.parseLong(chunk_size_at_string, 16 /*HEX*/);
				if (chunk_size < 0) {
					throw new IOException("Invalid chunk transfer: invalid chunk size");
				}
				// After the zero-size chunk, later calls skip the header read and return 0.
				if (chunk_size == 0) {
					in = null;
					client.endOfResponse(true);
				}
			}
		}
		catch (IOException e) {
			if (in != null) {
				in.close();
			}
			in = null;
			throw e;
		}
		return chunk_size;
	}

	/**
	 * Reads up to CRLF and returns the text without it. A bare LF, a CR not followed by LF, or end
	 * of stream is an error.
	 */
	private String readLine() throws IOException {
		final char [] line_buffer = this.line_buffer; // Shortcut
		int pos = 0;
		int c;
		do {
			c = in.read();
			if (c < 0) {
				throw new IOException("HTTP response interrupted");
			}
			if (c == '\r') {
				c = in.read();
				if (c < 0) {
					throw new IOException("HTTP response interrupted");
				}
				if (c != '\n') {
					throw new IOException("Protocol error: invalid line separator");
				}
				return new String(line_buffer, 0, pos);
			}
			if (c == '\n') {
				throw new IOException("Protocol error: invalid line separator");
			}
			if (pos >= line_buffer.length) {
				throw new IOException("Protocol error: line too long");
			}
			line_buffer[pos++] = (char) c;
		}
		while (true);
	}

	@Override
	public void close() throws IOException {
		// Drains the remaining chunks by skipping, so that the zero-size chunk is reached and the
		// client is notified. If skip makes no progress, the stream is closed instead.
		if (in != null) {
			while (getChunkSize() != 0) {
				while (chunk_size > 0) {
					long available = in.skip(chunk_size);
					if (available <= 0) {
						in.close();
						in = null;
						return;
					}
					chunk_size -= available;
				}
			}
		}
	}

	@Override
	public int read() throws IOException {
		if (getChunkSize() == 0) {
			return -1;
		}
		int r = in.read();
		if (r < 0) {
			in.close();
			in = null;
			throw new IOException("Truncated chunk");
		}
		chunk_size--;
		return r;
	}

	@Override
	public int read(byte [] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	@Override
	public int read(byte [] buf, int pos, int available) throws IOException {
		long remaining = getChunkSize();
		// Caps the request at the chunk's remainder so a call never reads into the next header:
		// asking 100 with 40 left reads at most 40.
		if (available > remaining) {
			available = (int) remaining;
		}
		if (in == null) {
			return -1;
		}
		// With the stream still open the chunk has bytes left, so this only answers a zero-length
		// request.
		if (available == 0) {
			return 0;
		}
		int readed = in.read(buf, pos, available);
		if (readed < 0) {
			in.close();
			in = null;
			throw new IOException("Truncated chunk");
		}
		chunk_size -= readed;
		return readed;
	}

	@Override
	public long skip(long delta) throws IOException {
		// Like read, this stops at the chunk boundary and may skip fewer bytes than asked.
		if ((delta <= 0) || (in == null)) {
			return 0;
		}
		long remaining = getChunkSize();
		if (delta > remaining) {
			delta = remaining;
		}
		if (delta == 0) {
			return 0;
		}
		long skipped = in.skip(delta);
		if (skipped < 0) {
			in.close();
			in = null;
			throw new IOException("Truncated chunk");
		}
		chunk_size -= skipped;
		return skipped;
	}
}
