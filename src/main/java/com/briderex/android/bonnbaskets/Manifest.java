/*
 * Holds the app's C2D_MESSAGE permission name as a nested constant.
 */
package com.briderex.android.bonnbaskets;

public final class Manifest {
	public Manifest() {
	}

	public static final class permission {
		public static final String C2D_MESSAGE = "com.briderex.android.bonnbaskets.permission.C2D_MESSAGE";

		public permission() {
		}
	}
}
