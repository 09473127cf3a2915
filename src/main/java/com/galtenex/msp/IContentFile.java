package com.galtenex.msp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;

/**
 * A file received by broadcast and kept by the engine.
 */
public interface IContentFile {
	URL getLocation();
	long getSize();
	URI getUri();
	ECacheControlDirective getCacheControlDirective();
	long getCacheControlExpiration();
	Date getCacheControlExpirationDate();
	InputStream open() throws IOException;
}
