/*
 * Holds the values of one registration: a user identifier, an optional server URL, a package name,
 * optional signature bytes and a list of service class types, all in final fields. The constructor
 * computes the SHA1 digest of the signature once, so getSignatureHash only returns the stored
 * result. unregister derives a smaller instance through the same constructor. Equality treats the
 * service class types as an unordered set, which is why hashCode leaves them out.
 */
package com.galtenex.msp;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class MspRegistrationParameters {

	/**
	 * Algorithm name passed to MessageDigest.getInstance whenever a signature is supplied.
	 */
	protected static final String SIGNATURE_HASH_ALGORITHM = "SHA1";

	private final String user_id;
	private final URL asp_server_url;
	private final String [] service_class_types;
	private final String package_name;
	private final byte [] signature;
	private final byte [] signature_hash;

	/**
	 * Keeps each current type not named in the arguments, matching with equals, so names that are
	 * not registered are ignored. For example, types {a,b,c} with unregister("b") give a new
	 * instance with {a,c}. The varargs parameter is reused to hold the kept array, and the
	 * signature hash is recomputed by the constructor.
	 */
	MspRegistrationParameters unregister(String ... service_class_types) {
		ArrayList<String> kept_sct = new ArrayList<String>();
		for (String sct: this.service_class_types) {
			boolean is_used = true;
			for (String unused: service_class_types) {
				if (unused.equals(sct)) {
					is_used = false;
					break;
				}
			}
			if (is_used) {
				kept_sct.add(sct);
			}
		}
		// An unchanged count means nothing matched, so the same object is returned instead of a
		// copy.
		if (kept_sct.size() == this.service_class_types.length) {
			return this;
		}
		else {
			service_class_types = kept_sct.toArray(new String[kept_sct.size()]);
			return new MspRegistrationParameters(user_id, package_name, asp_server_url, signature, service_class_types);
		}
	}

	/**
	 * Leaves the URL and signature null, so the signature hash is null too.
	 */
	public MspRegistrationParameters(final String user_id,
					 final String package_name,
					 final String ... service_class_types) {
		this(user_id, package_name, null, null, service_class_types);
	}

	public MspRegistrationParameters(final String user_id,
					 final String package_name,
					 final URL asp_server_url,
					 final byte [] signature,
					 final String ... service_class_types) {
		this.user_id = user_id;
		this.asp_server_url = asp_server_url;
		this.package_name = package_name;
		this.signature = signature;
		this.service_class_types = service_class_types;
		// A null signature gives a null hash; otherwise the digest is computed here once.
		if (this.signature == null) {
			signature_hash = null;
		}
		else {
			try {
				signature_hash = MessageDigest.getInstance(SIGNATURE_HASH_ALGORITHM).digest(signature);
			}
			catch (NoSuchAlgorithmException e) {
				// Wrapped unchecked so the constructors need not declare NoSuchAlgorithmException.
				throw new RuntimeException("JVM cannot be used. Algorithm not found: " + SIGNATURE_HASH_ALGORITHM, e);
			}
		}
	}

	public String getUserIdentifier() {
		return this.user_id;
	}

	public URL getAspServerUrl() {
		return this.asp_server_url;
	}

	public String [] getServiceClassTypes() {
		return this.service_class_types;
	}

	public String getPackageName() {
		return this.package_name;
	}

	public byte [] getSignature() {
		return this.signature;
	}

	public byte [] getSignatureHash() {
		return this.signature_hash;
	}

	/**
	 * Adding 0x800 moves any signed byte into 0x780..0x87F, which always prints as three hex
	 * digits, and dropping the first leaves two lowercase digits. For example, -1 gives 0x7FF,
	 * "7ff", then "ff", and 10 gives 0x80A, "80a", then "0a".
	 */
	public static String getHex(byte [] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b: data) {
			sb.append(Integer.toHexString(b + 0x800).substring(1));
		}
		return sb.toString();
	}

	public String getSignatureHex() {
		return getHex(this.signature);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof MspRegistrationParameters) && equals((MspRegistrationParameters) o);
	}

	/**
	 * The signature goes in by its content hash, so byte arrays that Arrays.equals accepts give
	 * equal codes.
	 */
	@Override
	public int hashCode() {
		// The service class types are compared as sets, so they are left out.
		return Arrays.hashCode(new Object[] {user_id, asp_server_url, package_name, Arrays.hashCode(signature)});
	}

	/**
	 * Treats both arrays as sets: order and duplicates are ignored, so {a,a,b} matches {b,a}. Two
	 * nulls match and one null does not. Each element of sct2 is checked against sct1's set while
	 * sct2's set is built, then each element of sct1 is checked against that second set.
	 */
	private static boolean sameContent(String [] sct1, String [] sct2) {
		if (sct1 == null) {
			return (sct2 == null);
		}
		if (sct2 == null) {
			return false;
		}
		HashSet<String> h1 = new HashSet<String>();
		HashSet<String> h2 = new HashSet<String>();
		for (String sc: sct1) {
			h1.add(sc);
		}
		for (String sc: sct2) {
			if (!h1.contains(sc)) {
				return false;
			}
			h2.add(sc);
		}
		for (String sc: sct1) {
			if (!h2.contains(sc)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * URL, package name and signature are compared so that null matches only null; the signature
	 * is compared by content and the types by sameContent.
	 */
	public boolean equals(MspRegistrationParameters that) {
		return	(that != null) &&
			that.user_id.equals(this.user_id) &&
			((that.asp_server_url == null) ? (this.asp_server_url == null) : (that.asp_server_url.equals(this.asp_server_url))) &&
			((that.package_name == null) ? (this.package_name == null) : (that.package_name.equals(this.package_name))) &&
			((that.signature == null) ? (this.signature == null) : (Arrays.equals(that.signature, this.signature))) &&
			sameContent(that.service_class_types, this.service_class_types);
	}

	@Override
	public String toString() {
		// The signature appears in hex through getHex, printed as "null" when absent.
		return "user=" + this.user_id +
			" asp url=" + this.asp_server_url +
			" PKG=" + this.package_name +
			" SIGN=" + getSignatureHex() +
			" SCT=" + Arrays.toString(this.service_class_types);
	}
}
