/*
 * Sends POST requests over one socket that is kept open between calls, then reads each response's
 * status line and headers and returns a stream framed for its body. open builds the request bytes
 * and reuses the socket only when the previous response ended, the server allowed keep-alive, and
 * the host and port match; readResponse must follow each open. response_ended is cleared by send
 * and set through endOfResponse by the body streams. last_request is kept so that a request
 * failing on a reused socket can be resent once on a fresh connection.
 */
package com.galtenex.msp.rpc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP/1.1 client over one kept-alive socket: each request is a POST of the given body, and the
 * socket is used again once the previous response has been read to its end.
 */
class EwHttpClient {
	private Socket socket;
	private InputStream in;
	private String host;
	private int port;
	private boolean response_ended = true;
	private boolean keep_alive = false;
	private boolean reused = false;
	private int read_timeout = RpcHttpJson.NO_TIMEOUT;
	private int connect_timeout = RpcHttpJson.NO_TIMEOUT;
	private byte [] last_request;

	void open(URL url, byte [] body, HashMap<String, String> headers) throws IOException {
		final int url_port = (url.getPort() < 0) ? url.getDefaultPort() : url.getPort();
		// A socket that cannot be reused is closed first so that send opens a new one: another
		// host or port, keep-alive refused, or the previous body not read to its end.
		if (socket != null && !(keep_alive && response_ended && url.getHost().equals(host) && url_port == port)) {
			close("New request");
		}
		host = url.getHost();
		port = url_port;
		final StringBuilder sb = new StringBuilder();
		// An empty path becomes "/"; getFile also includes any query string.
		sb.append("POST ").append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(host).append(':').append(port).append("\r\n");
		sb.append("Content-Length: ").append(body.length).append("\r\n");
		sb.append("Connection: keep-alive\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Headers are encoded as ISO-8859-1, one byte per char. The body is appended as given, and
		// Content-Length counts its bytes.
		request.write(sb.toString().getBytes("ISO-8859-1"));
		request.write(body);
		last_request = request.toByteArray();
		// True only when the request goes out on a socket left from an earlier response; only then
		// may a failure be retried.
		reused = (socket != null);
		try {
			send();
		} catch (IOException e) {
			// A fresh connection reports its error. A reused one may have been dropped by the
			// server while idle, so the request is sent once more.
			if (!reused) {
				throw e;
			}
			resend();
		}
	}

	/**
	 * A kept-alive socket that the server closed meanwhile: the request goes once more on a new
	 * one.
	 */
	private void resend() throws IOException {
		// Dropping the stale socket makes send connect anew. Clearing reused makes a second
		// failure propagate instead of retrying again.
		close("Closed by server");
		reused = false;
		send();
	}

	private void send() throws IOException {
		if (socket == null) {
			final Socket connecting = new Socket();
			// socket is assigned only after connect succeeds, so a failed connect leaves it null
			// and the next call tries again.
			connecting.connect(new InetSocketAddress(host, port), connect_timeout);
			socket = connecting;
			socket.setSoTimeout(read_timeout);
			in = new BufferedInputStream(socket.getInputStream());
		}
		final OutputStream out = socket.getOutputStream();
		out.write(last_request);
		out.flush();
		// A response is now owed; until a body stream reports its end, the next open will not
		// reuse this socket.
		response_ended = false;
	}

	String getSocketInfo() {
		return (socket == null) ? "closed" : socket.getLocalSocketAddress() + " -> " + socket.getRemoteSocketAddress();
	}

	/**
	 * Reads the status line and headers into response and returns the body, framed by chunked
	 * transfer coding, by Content-Length, or else by the end of the connection.
	 */
	InputStream readResponse(EwHttpResponse response) throws IOException {
		// open must come first; after close the socket is null and there is nothing to read.
		if (socket == null) {
			throw new IOException("No request sent");
		}
		String status;
		// On a reused socket, an error or end of stream before any status line means the server
		// dropped the idle connection. The request is then resent and the status read again;
		// reused is false by then, so a second failure is thrown.
		try {
			status = readLine(true);
		} catch (IOException e) {
			if (!reused) {
				throw e;
			}
			status = null;
		}
		if (status == null && reused) {
			resend();
			status = readLine(true);
		}
		if (status == null) {
			throw new IOException("Connection closed by server");
		}
		// The limit of three parts keeps spaces in the reason phrase: "HTTP/1.1 404 Not Found"
		// gives "HTTP/1.1", "404" and "Not Found".
		final String [] parts = status.split(" ", 3);
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
			throw new IOException("Invalid HTTP status line: " + status);
		}
		try {
			response.code = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid HTTP status line: " + status);
		}
		response.message = (parts.length > 2) ? parts[2] : "";
		final HashMap<String, String> headers = new HashMap<String, String>();
		// Headers run until the empty line. Names are trimmed and lower-cased so the lookups below
		// ignore case; a repeated header keeps its last value, and lines without a name before a
		// colon are skipped.
		for (String line = readLine(false); !line.isEmpty(); line = readLine(false)) {
			final int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		// The connection stays reusable only on HTTP/1.1 without "Connection: close"; an HTTP/1.0
		// reply always ends keep-alive.
		keep_alive = !"close".equalsIgnoreCase(headers.get("connection")) && parts[0].equals("HTTP/1.1");
		// Chunked coding is checked first, so it takes precedence over a Content-Length header.
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			return new ChunkedInputStream(this, in);
		}
		final String length = headers.get("content-length");
		if (length != null) {
			return new FixedLengthInputStream(Long.parseLong(length));
		}
		// Statuses 1xx, 204 and 304 carry no body, so an empty stream ends the response at once.
		if (response.code == 204 || response.code == 304 || response.code < 200) {
			return new FixedLengthInputStream(0);
		}
		// With no framing, the body runs to the end of the connection, so the socket cannot be
		// reused afterwards.
		keep_alive = false;
		return in;
	}

	/**
	 * Lines end with CRLF. Empty lines before a status line are skipped (the CRLF that ends a
	 * chunked body is left unread); null means the connection closed before a status line.
	 */
	private String readLine(boolean status_line) throws IOException {
		// Each byte is taken as an ISO-8859-1 char. Every CR is dropped, not only the one before
		// LF, so a bare LF also ends a line.
		final StringBuilder sb = new StringBuilder();
		for (;;) {
			final int c = in.read();
			if (c < 0) {
				if (status_line && sb.length() == 0) {
					return null;
				}
				throw new IOException("HTTP response interrupted");
			}
			if (c == '\n') {
				if (status_line && sb.length() == 0) {
					continue;
				}
				return sb.toString();
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
	}

	/**
	 * Records whether the current response has been consumed; open reuses the socket only while
	 * this is true.
	 */
	void endOfResponse(boolean complete) {
		response_ended = complete;
	}

	/**
	 * The fields are reset before the socket is closed, so even if close throws, the client no
	 * longer refers to the socket and counts as ended.
	 */
	void close(String reason) throws IOException {
		RpcHttpJson.internalMessage("CLOSE: " + reason);
		final Socket closing = socket;
		socket = null;
		in = null;
		response_ended = true;
		if (closing != null) {
			closing.close();
		}
	}

	/**
	 * Stored for sockets opened later and applied at once to an open one; a failure to apply it is
	 * only logged.
	 */
	void setReadTimeout(int timeout) {
		read_timeout = timeout;
		if (socket != null) {
			try {
				socket.setSoTimeout(timeout);
			} catch (IOException e) {
				RpcHttpJson.internalMessage("SOCKET: " + e.getMessage());
			}
		}
	}

	void setConnectTimeout(int timeout) {
		connect_timeout = timeout;
	}

	/**
	 * False after close, and also when the socket was closed by other means.
	 */
	boolean isConnectionOpened() {
		return socket != null && !socket.isClosed();
	}

	/**
	 * A body of known length; the response ends when it has been read or closed.
	 */
	private class FixedLengthInputStream extends InputStream {
		/**
		 * Bytes of the body not yet read; it only decreases.
		 */
		private long remaining;

		FixedLengthInputStream(long length) {
			remaining = length;
			// A zero-length body is complete at construction, so the socket can be reused without
			// any read.
			if (remaining == 0) {
				endOfResponse(true);
			}
		}

		@Override
		public int read() throws IOException {
			final byte [] one = new byte[1];
			// Returns the byte as 0..255, or -1 at the end, as InputStream requires.
			return (read(one, 0, 1) <= 0) ? -1 : (one[0] & 0xff);
		}

		@Override
		public int read(byte [] buf, int pos, int length) throws IOException {
			if (remaining == 0) {
				return -1;
			}
			// Reads never pass the body's end, so the next response stays in the shared buffered
			// stream; for example, remaining 10 with length 512 reads at most 10 bytes.
			final int count = in.read(buf, pos, (int) Math.min(length, remaining));
			// If the connection ends before remaining reaches 0, the response stays unfinished and
			// the socket is not reused.
			if (count < 0) {
				throw new IOException("Truncated body");
			}
			remaining -= count;
			if (remaining == 0) {
				endOfResponse(true);
			}
			return count;
		}

		@Override
		public void close() throws IOException {
			// Draining the rest of the body in 512-byte reads leaves the socket at the next
			// response so it can be reused; the loop stops early if a read returns 0.
			while (remaining > 0 && read(new byte[512], 0, 512) > 0) {
			}
		}
	}
}
