/*
 * Holds a content item's URI, an optional URL, its size, and a cache-control directive with an
 * expiration time in milliseconds. open() streams from the URL, or, when no URL is set, fails with
 * a FileNotFoundException naming the URI.
 */
package com.galtenex.msp.rpc;

import com.galtenex.msp.ECacheControlDirective;
import com.galtenex.msp.IContentFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;

class ContentFile implements IContentFile {

	private final URI uri;
	private final URL url;
	private final long size;
	private final ECacheControlDirective cache_control_directive;
	private final long cache_control_expiration_ms;

	ContentFile(URI uri, URL url, long size, ECacheControlDirective cache_control_directive, long cache_control_expiration_ms) {
		this.uri = uri;
		this.url = url;
		this.size = size;
		this.cache_control_directive = cache_control_directive;
		this.cache_control_expiration_ms = cache_control_expiration_ms;
	}

	@Override
	public URL getLocation() {
		return this.url;	// May be null
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public ECacheControlDirective getCacheControlDirective() {
		return cache_control_directive;
	}

	@Override
	public long getCacheControlExpiration() {
		return cache_control_expiration_ms;
	}

	@Override
	public Date getCacheControlExpirationDate() {
		// A new Date is built on each call, reading the stored value as milliseconds since the
		// epoch.
		return new Date(cache_control_expiration_ms);
	}

	@Override
	public InputStream open() throws IOException {
		// Without a URL there is nothing to open, so callers get the same exception as for a
		// missing file.
		if (this.url == null) {
			throw new FileNotFoundException(this.uri.toString());
		}
		return this.url.openStream();
	}
}
